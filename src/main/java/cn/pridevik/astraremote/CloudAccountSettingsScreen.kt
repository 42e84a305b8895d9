/*
 * Builds the cloud account settings screen: a list for editing username, email and password, a
 * list of logged-in sessions that can be revoked, and a logout button. CloudAccountSettingsScreen
 * wraps the account manager in a CloudAccountActions object, and the content composable talks only
 * to that interface. Loading, revoking and logout run on a composition-scoped coroutine scope and
 * write results back into remembered state. A shared busy/loading pair disables the controls so
 * two requests don't overlap. The edit dialog does its own checks and request handling, then calls
 * back so the parent can reload profile and sessions.
 */
package cn.pridevik.astraremote

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CloudAccountSettingsScreen(account: CloudAccountManager, state: CloudAccountState) {
    // Keyed on the manager instance, so the adapter is rebuilt only when a different manager is
    // passed in. Each member forwards to the matching manager call; password and logout wrap
    // theirs in a block so they return Unit.
    val actions = remember(account) {
        object : CloudAccountActions {
            override suspend fun profile() = account.loadProfile()
            override suspend fun sessions() = account.listSessions()
            override suspend fun updateProfile(password: String, username: String?, email: String?, challenge: String?, code: String?) =
                account.updateProfile(password, username, email, challenge, code)
            override suspend fun requestEmail(email: String, password: String) = account.requestEmailChange(email, password)
            override suspend fun password(current: String, next: String) { account.changePassword(current, next) }
            override suspend fun revoke(id: String) = account.revokeSession(id)
            override suspend fun logout() { account.logout() }
        }
    }
    CloudAccountSettingsContent(state, actions)
}

@Composable
fun CloudAccountSettingsContent(state: CloudAccountState, actions: CloudAccountActions) {
    // Keyed on the user id, so the session list starts empty again whenever a different user (or
    // no user) is shown, rather than showing the previous account's devices.
    var sessions by remember(state.user?.id) { mutableStateOf<List<CloudLoginSession>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<String?>(null) }
    var revokeTarget by remember { mutableStateOf<CloudLoginSession?>(null) }
    var revokeOthers by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Loads profile, then sessions. The profile's return value is not used here. sessions is
    // replaced only when both calls succeed, so a failure keeps the old list and shows the message
    // instead.
    suspend fun load() {
        loading = true
        error = null
        try {
            actions.profile()
            sessions = actions.sessions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "无法加载云账户"
        } finally {
            loading = false
        }
    }
    // Runs on first composition and again each time the user id changes. The earlier run is
    // cancelled first.
    LaunchedEffect(state.user?.id) { load() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("cloud-account-settings"),
        horizontalAlignment = Alignment.Start
    ) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("cloud-account-loading"))
        Text("账户", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
        ListItem(
            { Text("用户名") },
            Modifier.testTag("cloud-edit-username").clickable(enabled = !busy && !loading) { result = null; editing = "username" },
            supportingContent = { Text(state.user?.username.orEmpty(), Modifier.testTag("cloud-profile-username")) },
            leadingContent = { Icon(Icons.Outlined.Person, null) },
            trailingContent = { Icon(Icons.Outlined.ChevronRight, null) }
        )
        ListItem(
            { Text("邮箱") },
            Modifier.testTag("cloud-edit-email").clickable(enabled = !busy && !loading) { result = null; editing = "email" },
            supportingContent = { Text(state.user?.email ?: "尚未绑定", Modifier.testTag("cloud-profile-email")) },
            leadingContent = { Icon(Icons.Outlined.Email, null) },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shown only when emailVerified is exactly true; a null user counts as
                    // unverified.
                    if (state.user?.emailVerified == true) Icon(Icons.Outlined.Verified, "邮箱已验证", Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp)); Icon(Icons.Outlined.ChevronRight, null)
                }
            }
        )
        ListItem(
            { Text("密码") },
            Modifier.testTag("cloud-edit-password").clickable(enabled = !busy && !loading) { result = null; editing = "password" },
            leadingContent = { Icon(Icons.Outlined.Lock, null) },
            trailingContent = { Icon(Icons.Outlined.ChevronRight, null) }
        )
        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("已登录设备", Modifier.weight(1f), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
            IconButton(
                { scope.launch { load() } },
                Modifier.testTag("cloud-refresh-sessions"),
                enabled = !busy && !loading
            ) { Icon(Icons.Outlined.Refresh, null) }
        }
        // The empty-state text is held back while loading or when an error is showing, so a failed
        // load doesn't read as "no devices".
        if (!loading && sessions.isEmpty() && error == null) {
            Text("暂无已登录设备", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary)
        }
        sessions.forEach { session ->
            Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                ListItem({ Text(session.clientLabel) }, supportingContent = {}, leadingContent = {}, trailingContent = {
                    TextButton({ revokeTarget = session }, enabled = !busy && !loading) { Text("退出") }
                }, colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer))
            }
        }
        // The bulk revoke button appears only when at least one session is not the current one.
        if (sessions.any { !it.current }) {
            TextButton({ revokeOthers = true }, Modifier.fillMaxWidth().padding(top = 8.dp).testTag("cloud-revoke-others"), enabled = !busy && !loading, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                Text("退出其他设备")
            }
        }
        // Picks one message by priority: this screen's error, then the state's error, then the
        // success result. Only the success result is drawn in the secondary color; either error
        // uses the error color.
        val message = error ?: state.error ?: result
        if (message != null) Text(message, Modifier.fillMaxWidth().padding(16.dp).testTag("cloud-account-result"), color = if (error == null && state.error == null) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        // busy is set before launching and cleared after, whether logout succeeds or fails. A
        // failure's message goes to error, but cancellation is not shown.
        OutlinedButton({ busy = true; scope.launch { runCatching { actions.logout() }.onFailure { if (it !is CancellationException) error = it.message }; busy = false } }, Modifier.fillMaxWidth().testTag("cloud-logout"), enabled = !busy && !loading) { Text("退出登录") }
    }
    editing?.let {
        // Dismissing only closes the dialog. Saving also sets the success message, clears any old
        // error, and reloads, so the list reflects the new profile.
        CloudAccountEditDialog(it, state.user, actions, { editing = null }, {
            editing = null
            result = "已更新"
            error = null
            scope.launch { load() }
        })
    }
    // One dialog serves both single-session and bulk revoke. revokeOthers takes priority for the
    // title, body and target list.
    if (revokeTarget != null || revokeOthers) {
        AlertDialog(
            { if (!busy) { revokeTarget = null; revokeOthers = false } },
            confirmButton = {
                TextButton({
                    // Targets are captured when the button is pressed, before the coroutine
                    // starts. For bulk revoke, that is every non-current session in the list at
                    // that moment.
                    val targets = if (revokeOthers) sessions.filter { !it.current } else listOfNotNull(revokeTarget)
                    busy = true
                    scope.launch {
                        // Sessions are revoked one at a time in list order. If one call throws,
                        // the rest are not attempted, the local list is left unchanged and the
                        // message is shown. On success, the revoked entries are removed by
                        // equality.
                        runCatching { targets.forEach { actions.revoke(it.id) } }
                            .onSuccess { sessions = sessions - targets.toSet() }
                            .onFailure { if (it !is CancellationException) error = it.message }
                        // Runs after success or failure, so the dialog always closes and the
                        // controls re-enable.
                        busy = false; revokeTarget = null; revokeOthers = false
                    }
                }, enabled = !busy) { Text("确定") }
            },
            dismissButton = { TextButton({ revokeTarget = null; revokeOthers = false }, enabled = !busy) { Text("取消") } },
            title = { Text(if (revokeOthers) "退出其他设备？" else "退出此设备？") },
            text = { Text(if (revokeOthers) "其他设备需重新登录。" else checkNotNull(revokeTarget).clientLabel) },
        )
    }
}

@Composable
fun CloudAccountEditDialog(kind: String, user: CloudUser?, actions: CloudAccountActions, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // Only the username form starts with the current value; the email form starts empty.
    var value by remember { mutableStateOf(if (kind == "username") user?.username.orEmpty() else "") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var challenge by remember { mutableStateOf<CloudEmailChallenge?>(null) }
    var busy by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var retryAt by remember { mutableLongStateOf(0L) }
    var cooldown by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Counts the remaining seconds until another verification code may be requested
    LaunchedEffect(retryAt) {
        do {
            // Rounds the remaining milliseconds up to whole seconds. For example, 1500 ms left
            // gives (1500+999)/1000 = 2, 1 ms gives 1, and 0 or less gives 0. A 60-second
            // retryAfterSeconds starts the count at 60 and ticks once per second.
            cooldown = ((retryAt - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0L).toInt()
            if (cooldown > 0) delay(1000)
        } while (cooldown > 0)
    }
    AlertDialog(
        onDismissRequest = { if (!busy && !sending) onDismiss() },
        title = { Text(when (kind) { "username" -> "修改用户名"; "email" -> "修改邮箱"; else -> "修改密码" }) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()).testTag("cloud-edit-form")) {
                // The current password is asked for in every form, and each field is capped at 256
                // characters. It stays locked while a code request is in flight, because that
                // request sends it.
                CloudPasswordField(currentPassword, { currentPassword = it.take(256); error = null }, "当前密码", "cloud-current-password", !busy && !sending)
                if (kind == "password") {
                    CloudPasswordField(newPassword, { newPassword = it.take(256); error = null }, "新密码", "cloud-new-password", !busy)
                    CloudPasswordField(confirmation, { confirmation = it.take(256); error = null }, "确认新密码", "cloud-new-password-confirmation", !busy)
                } else {
                    // Changing the value clears challenge and code, so a code can only be
                    // submitted with the exact address it was requested for. Input is capped at
                    // 254 characters for email and 32 for username.
                    OutlinedTextField(value, { value = it.take(if (kind == "email") 254 else 32); challenge = null; code = ""; error = null }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("cloud-profile-new-value"), enabled = !busy && !sending, label = { Text(if (kind == "email") "新邮箱" else "新用户名") }, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = if (kind == "email") KeyboardType.Email else KeyboardType.Ascii), singleLine = true, shape = RoundedCornerShape(16.dp))
                    if (kind == "email") {
                        // Keeps only digits, then the first six. For example, "12a3-456789"
                        // becomes "123456".
                        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6); error = null }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("cloud-profile-email-code"), enabled = !busy, label = { Text("验证码") }, trailingIcon = {
                            TextButton({
                                // The address is trimmed and checked for blank before sending. The
                                // password is not checked here and goes to the request as typed.
                                val email = value.trim(); if (email.isBlank()) { error = "新邮箱不能为空"; return@TextButton }
                                sending = true; error = null; scope.launch {
                                    // A successful request stores the challenge and sets a new
                                    // retryAt. That restarts the countdown effect and disables the
                                    // send button until it reaches 0.
                                    runCatching { actions.requestEmail(email, currentPassword) }.onSuccess { challenge = it; retryAt = SystemClock.elapsedRealtime() + it.retryAfterSeconds * 1000L }.onFailure { if (it !is CancellationException) error = it.message }
                                    sending = false
                                }
                            }, Modifier.testTag("cloud-send-email-code"), enabled = !busy && !sending && cooldown == 0) { Text(if (cooldown > 0) "${cooldown}s 后重试" else "发送验证码") }
                        }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true, shape = RoundedCornerShape(16.dp))
                    }
                }
                error?.let { Text(it, Modifier.padding(top = 12.dp).testTag("cloud-edit-error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton({
                // The trimmed value is also what gets submitted. Usernames are compared exactly,
                // while emails are compared ignoring case. The email case also needs a challenge
                // and a full six-digit code, and the password case needs both new fields to match.
                val target = value.trim()
                when (kind) {
                    "username" -> if (target == user?.username) { error = "用户名没有变化"; return@TextButton }
                    "email" -> if (target.equals(user?.email, true) || challenge == null || code.length != 6) { error = "请完成邮箱验证"; return@TextButton }
                    "password" -> if (currentPassword.isEmpty() || newPassword.isEmpty() || newPassword != confirmation) { error = "密码信息无效"; return@TextButton }
                }
                busy = true; error = null; scope.launch {
                    runCatching {
                    // Sends only the edited field. The other field and the code become null when
                    // they don't apply, and the challenge id is null unless a code was requested.
                    if (kind == "password") actions.password(currentPassword, newPassword) else actions.updateProfile(currentPassword, target.takeIf { kind == "username" }, target.takeIf { kind == "email" }, challenge?.id, code.takeIf { kind == "email" })
                }.onSuccess { onSaved() }.onFailure { if (it !is CancellationException) error = it.message }
                    busy = false
                }
            }, Modifier.testTag("cloud-save-profile-edit"), enabled = !busy && !sending && (kind != "email" || challenge != null)) { Text("保存") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy && !sending) { Text("取消") } },
    )
}

/**
 * Parses an ISO-8601 instant and formats it in the device's default time zone as year-month-day
 * and hour:minute. Any parse or format failure returns an empty string.
 */
private fun localAccountTime(value: String): String =
    runCatching { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value)) }.getOrDefault("")
