/*
 * Shows the cloud account sign-in and sign-up form and hands its input to a CloudAccountManager.
 * CloudAccountScreen passes the manager's methods as callbacks into CloudAuthenticationForm, which
 * keeps all field values in local Compose state. In sign-up mode, the user first requests an email
 * code, which returns a CloudEmailChallenge and starts a 60-second resend countdown. Submitting
 * runs the validators in a fixed order and then calls the authenticate callback in a coroutine. A
 * busy flag blocks the inputs and buttons while either the manager or the local request is
 * working.
 */
package cn.pridevik.astraremote

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Passes the manager's authenticate, requestRegistrationCode and clearError methods as callbacks,
 * so the form depends only on suspend lambdas and the state it reads.
 */
@Composable
fun CloudAccountScreen(account: CloudAccountManager, state: CloudAccountState) {
    CloudAuthenticationForm(
        state = state,
        onAuthenticate = account::authenticate,
        onRequestCode = account::requestRegistrationCode,
        onClearError = account::clearError,
    )
}

/**
 * Sign-in and sign-up form whose field values live only in remembered local state. The given state
 * supplies an outside busy flag and error that are merged with the local ones.
 */
@Composable
internal fun CloudAuthenticationForm(
    state: CloudAccountState,
    onAuthenticate: suspend (
        username: String,
        password: String,
        registering: Boolean,
        email: String,
        challengeId: String,
        code: String,
    ) -> Unit,
    onRequestCode: suspend (email: String) -> CloudEmailChallenge,
    onClearError: () -> Unit = {},
) {
    var registering by remember { mutableStateOf(false) }
    var identifier by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    // Last challenge returned by onRequestCode; submit in sign-up mode needs it to match the
    // current email and not yet be expired.
    var challenge by remember { mutableStateOf<CloudEmailChallenge?>(null) }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set while an authentication request is in flight.
    var pending by remember { mutableStateOf(false) }
    var requestingCode by remember { mutableStateOf(false) }
    // Resend deadline on the elapsedRealtime clock; it starts at 0, which leaves the countdown at
    // zero because elapsedRealtime is positive.
    var pendingCodeUntil by remember { mutableLongStateOf(0L) }
    var pendingSeconds by remember { mutableIntStateOf(0) }
    // The outside busy flag or a local request in flight disables every input and the submit
    // button.
    val busy = state.busy || pending
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Counts down the seconds until another verification code may be requested.
    LaunchedEffect(pendingCodeUntil) {
        do {
            // Rounds the remaining time up to whole seconds. For example, with 59_001 ms left,
            // (59_001 + 999) / 1000 gives 60; with 1 ms left it gives 1; a passed deadline is
            // clamped to 0, which ends the loop.
            pendingSeconds = ((pendingCodeUntil - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0).toInt()
            // The remaining time is recomputed from the clock on each pass, so a late tick does
            // not add up to drift.
            if (pendingSeconds > 0) delay(1_000)
        } while (pendingSeconds > 0)
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Icon(painterResource(R.drawable.ic_astra), null, Modifier.size(76.dp), tint = Color.Unspecified)
        Text("Astra Remote", Modifier.padding(top = 24.dp), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(
            if (registering) "注册云账户" else "登录云账户",
            Modifier.padding(top = 10.dp, bottom = 28.dp),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.titleMedium,
        )
        OutlinedTextField(
            identifier, {
                // Caps the input at 32 characters in sign-up mode and 254 in sign-in mode. Each
                // edit also clears both the local and the manager's error.
                identifier = it.take(if (registering) 32 else 254)
                error = null
                onClearError()
            },
            Modifier.fillMaxWidth().testTag("cloud-username"), !busy, singleLine = true,
            label = { Text(if (registering) "用户名" else "用户名或邮箱") },
            leadingIcon = { Icon(painterResource(R.drawable.ic_person), null) },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
            shape = RoundedCornerShape(16.dp),
        )
        // Email verification fields are only shown while registering.
        AnimatedVisibility(
            visible = registering,
            enter = fadeIn(AppMotion.tween()) + expandVertically(AppMotion.tween()),
            exit = fadeOut(AppMotion.tween(AppMotion.Quick)) + shrinkVertically(AppMotion.tween()),
        ) {
            Column {
                Text(
                    "需要绑定邮箱和邮箱验证码。注册成功后必须使用该邮箱才能找回密码或更换邮箱。",
                    Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    email,
                    { email = it; error = null; onClearError() },
                    Modifier.fillMaxWidth().padding(top = 10.dp).testTag("cloud-email"),
                    !busy,
                    singleLine = true,
                    label = { Text("邮箱") },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_cloud), null) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    shape = RoundedCornerShape(16.dp),
                )
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        verificationCode,
                        { verificationCode = it.take(6); error = null; onClearError() },
                        Modifier.weight(1f).testTag("cloud-email-code"),
                        !busy,
                        singleLine = true,
                        label = { Text("邮箱验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        shape = RoundedCornerShape(16.dp),
                    )
                    OutlinedButton(
                        {
                            // The trimmed address is captured when the button is clicked; later
                            // edits to the email field do not change what this request sends.
                            val address = email.trim()
                            requestingCode = true
                            error = null
                            onClearError()
                            scope.launch {
                                try {
                                    // On success, the challenge is replaced and the resend
                                    // countdown starts. On failure, the countdown is not started,
                                    // so the button can be used again at once.
                                    challenge = onRequestCode(address)
                                    pendingCodeUntil = SystemClock.elapsedRealtime() + 60_000
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so that a cancelled coroutine ends
                                    // normally instead of showing up as an error message.
                                    throw e
                                } catch (e: Exception) {
                                    error = e.message ?: "验证码发送失败"
                                } finally {
                                    // Runs on success, failure and cancellation, so the send,
                                    // submit and mode-toggle buttons are never left disabled.
                                    requestingCode = false
                                }
                            }
                        },
                        Modifier.padding(start = 10.dp).testTag("cloud-email-send"),
                        enabled = !busy && !requestingCode && pendingSeconds == 0 && validCloudEmail(email.trim()),
                        shape = RoundedCornerShape(16.dp),
                    ) { Text(if (pendingSeconds > 0) "${pendingSeconds}s" else "获取验证码") }
                }
                // Shows where the code went and when it expires. expiresAt is read as epoch
                // milliseconds and formatted in the device's time zone, to whole seconds.
                challenge?.let { visible ->
                    Text(
                        "验证码已发送至${visible.email}，有效期至 ${Instant.ofEpochMilli(visible.expiresAt).atZone(ZoneId.systemDefault()).toLocalDateTime().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}",
                        Modifier.fillMaxWidth().padding(top = 8.dp).testTag("cloud-email-expiry"),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Passwords are capped at 256 characters. Only this field has the show/hide toggle; the
        // confirm field below stays masked.
        CloudPasswordField(password, { password = it.take(256); error = null; onClearError() }, "密码", "cloud-password", !busy, passwordVisible) { passwordVisible = !passwordVisible }
        AnimatedVisibility(
            visible = registering,
            enter = fadeIn(AppMotion.tween()) + expandVertically(AppMotion.tween()),
            exit = fadeOut(AppMotion.tween(AppMotion.Quick)) + shrinkVertically(AppMotion.tween()),
        ) {
            OutlinedTextField(
                confirmPassword, { confirmPassword = it.take(256); error = null; onClearError() },
                Modifier.fillMaxWidth().testTag("cloud-password-confirm"), !busy, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), label = { Text("确认密码") },
                shape = RoundedCornerShape(16.dp),
            )
        }
        (error ?: state.error)?.let { Text(it, Modifier.fillMaxWidth().padding(top = 14.dp).testTag("cloud-auth-error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(
            {
                // Guards against a tap that arrives while busy, even though the button is also
                // disabled then.
                if (busy) return@Button
                val trimmedUsername = identifier.trim()
                val trimmedEmail = email.trim()
                // The first failing rule sets the message, so the order matters. For example, a
                // sign-up with both a bad username and a bad email shows only the username
                // message.
                error = when {
                    registering && !validCloudUsername(trimmedUsername) -> "用户名需为 3–32 位字母、数字、下划线或短横线，并以字母开头"
                    !registering && !validCloudLogin(trimmedUsername) -> "请输入用户名或邮箱"
                    registering && !validCloudEmail(trimmedEmail) -> "请输入有效邮箱"
                    // The code must have been requested for this exact address and must not have expired.
                    registering && challenge == null -> "请先获取邮箱验证码"
                    // Editing the email after requesting a code makes this fail, so a new code
                    // must be requested for the new address.
                    registering && challenge?.email != trimmedEmail -> "请先获取邮箱验证码"
                    // checkNotNull cannot throw here because the null case was caught two rules
                    // above. Expiry is checked against wall-clock time, while the resend countdown
                    // uses elapsedRealtime.
                    registering && checkNotNull(challenge).expiresAt <= System.currentTimeMillis() -> "请先获取邮箱验证码"
                    registering && !validCloudVerificationCode(verificationCode) -> "请输入 6 位邮箱验证码"
                    // The password is validated untrimmed.
                    !validCloudPassword(password) -> "密码需为 12–128 个字符"
                    registering && password != confirmPassword -> "两次输入的密码不一致"
                    else -> null
                }
                // Submits only when every rule above passed.
                if (error == null) {
                    focusManager.clearFocus()
                    pending = true
                    scope.launch {
                        try {
                            // The raw password is passed untrimmed, while the
                            // username and email are trimmed.
                            onAuthenticate(trimmedUsername, password, registering, trimmedEmail, challenge?.id.orEmpty(), verificationCode)
                        } finally {
                            // Clears pending whether onAuthenticate returns or throws, which turns
                            // the inputs back on.
                            pending = false
                        }
                    }
                }
            },
            Modifier.fillMaxWidth().padding(top = 24.dp).height(54.dp).testTag("cloud-submit"), !busy && !requestingCode && identifier.isNotBlank() && password.isNotEmpty(),
            shape = RoundedCornerShape(28.dp),
        ) {
            // While busy, a spinner replaces the label.
            if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            else Text(if (registering) "注册并登录" else "登录")
        }
        TextButton(
            {
                // Switching modes clears the username, the passwords, the code and the errors. The
                // email, the challenge and the resend countdown are kept, so a code already sent
                // stays usable after switching back.
                registering = !registering
                identifier = ""
                password = ""
                confirmPassword = ""
                verificationCode = ""
                error = null
                onClearError()
            },
            Modifier.padding(top = 10.dp).testTag("cloud-auth-toggle"),
            !busy && !requestingCode,
        ) {
            Text(if (registering) "已有账户？登录" else "创建账户")
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Masked text field. The show/hide icon appears only when onToggle is given, and visible decides
 * whether the text is shown plainly.
 */
@Composable
fun CloudPasswordField(value: String, onChange: (String) -> Unit, label: String, tag: String, enabled: Boolean, visible: Boolean = false, onToggle: (() -> Unit)? = null) {
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth().padding(top = 14.dp).testTag(tag),
        enabled,
        singleLine = true,
        label = { Text(label) },
        leadingIcon = { Icon(painterResource(R.drawable.ic_lock), null) },
        trailingIcon = onToggle?.let { { IconButton(it) { Icon(painterResource(if (visible) R.drawable.ic_visibility_off else R.drawable.ic_visibility), null) } } },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        shape = RoundedCornerShape(16.dp),
    )
}
