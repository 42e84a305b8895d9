/*
 * Renders one page of the remote app, chosen by a page name: a disconnected prompt, pairing, cloud
 * account settings, app settings, or the conversation view. RemoteAppPageContent takes all its
 * dependencies through its constructor and keeps no state of its own; calling it with a page name
 * draws that page inside the caller's Column. User actions go back out through RemoteRepository,
 * HostManager, activity result launchers and MutableState holders owned by the caller. The
 * conversation view stacks an optional control hint banner and an optional approvals banner above
 * either a welcome screen or the timeline, and artifact downloads run in the given scope, storing
 * their result in shared state.
 */
package cn.pridevik.astraremote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.clickable
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.platform.testTag
import java.util.concurrent.CancellationException

/**
 * Collects everything the pages need, so the composable call site only passes a page name; the
 * MutableState fields are shared with the caller, who reads the flags these pages set (host
 * management, reset confirmation, approvals, artifact).
 */
internal class RemoteAppPageContent(
    private val columnScope: ColumnScope,
    private val state: RemoteState,
    private val cloudState: CloudAccountState,
    private val account: CloudAccountManager,
    private val scanCamera: () -> Unit,
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val screenState: MutableState<String>,
    private val repository: RemoteRepository,
    private val notificationsAllowed: MutableState<Boolean>,
    private val backgroundUnrestricted: MutableState<Boolean>,
    private val enableBackgroundAfterPermission: MutableState<Boolean>,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val managerState: HostManagerState,
    private val manager: HostManager,
    private val hostManagement: MutableState<Boolean>,
    private val confirmReset: MutableState<Boolean>,
    private val updateMessage: MutableState<String?>,
    private val release: MutableState<JSONObject?>,
    private val draftKey: String,
    private val drafts: MutableState<ComposerDrafts>,
    private val scope: CoroutineScope,
    private val lastControlHint: MutableState<String?>,
    private val approvals: MutableState<Boolean>,
    private val artifact: MutableState<Pair<File, String>?>,
) {
    /**
     * As an operator, an instance can be called like a composable function, for example
     * content("settings").
     */
    @Composable
    operator fun invoke(page: String) {
        val remoteState = state
        // Page content is placed inside the caller's Column.
        with(columnScope) {
            // Any page name other than the four listed, including the normal conversation page,
            // falls through to the conversation layout.
            when (page) {
                "disconnected" -> {
                    // Host is disconnected: offer a single button that re-enables the active host.
                    Column(
                        Modifier.fillMaxSize().padding(28.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Outlined.Computer, null, Modifier.size(48.dp))
                        Text(
                            "主机已断开",
                            Modifier.padding(vertical = 20.dp),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // runCatching turns a failure to enable the active host into an error
                        // report instead of a crash, with a fallback message when the exception
                        // has none.
                        Button(onClick = {
                            runCatching { manager.setHostEnabled(managerState.activeHostId, true) }
                                .onFailure { repository.reportError(it.message ?: "无法连接主机") }
                        }) { Text("连接") }
                    }
                }
                "pairing" -> PairingScreen(
                    state = remoteState,
                    onConnect = scanCamera,
                    onAction = { gallery.launch("image/*") },
                )
                "cloud" -> CloudAccountSettingsScreen(
                    account = account,
                    state = cloudState,
                )
                "settings" -> SettingsScreen(
                    state = remoteState,
                    notificationsEnabled = notificationsAllowed.value,
                    backgroundUnrestricted = backgroundUnrestricted.value,
                    onBackgroundSettings = {
                        runCatching { context.startActivity(backgroundSettingsIntent(context)) }
                            .onFailure { repository.reportError("无法打开后台运行设置") }
                    },
                    onNotificationSettings = {
                        runCatching { context.startActivity(RemoteNotifications.settingsIntent(context)) }
                            .onFailure { repository.reportError("无法打开通知设置") }
                    },
                    onToggleBackground = { enabled ->
                        if (
                            enabled &&
                            Build.VERSION.SDK_INT >= 33 &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED
                        ) {
                            // This branch runs only when turning background sync on, on API 33 or
                            // later, without POST_NOTIFICATIONS granted; turning it off, or an
                            // older API, or a granted permission goes straight to
                            // configureBackground.
                            repository.markNotificationSetupPrompted()
                            // The flag is set before the launch, so it is already true when the
                            // permission result comes back and can tell that result apart from
                            // other requests.
                            enableBackgroundAfterPermission.value = true
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // Errors from configureBackground are reported with their own message,
                            // or a fallback when the message is null.
                            runCatching { configureBackground(context, enabled) }
                                .onFailure { repository.reportError(it.message ?: "无法配置后台同步") }
                        }
                    },
                    onManageHosts = { hostManagement.value = true },
                    onReset = { confirmReset.value = true },
                    onUpdate = { repository.runAction { checkForUpdate(repository, updateMessage, release) } },
                    cloudAccountState = cloudState,
                    onCloudAccount = { screenState.value = "cloud" },
                )
                else -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The hint shows whenever the conversation cannot be controlled; it enters
                    // with the default tween and fades out with the quicker AppMotion.Quick
                    // duration.
                    AnimatedVisibility(
                        visible = !remoteState.canControl,
                        enter = fadeIn(animationSpec = AppMotion.tween()) +
                            expandVertically(animationSpec = AppMotion.tween()),
                        exit = fadeOut(animationSpec = AppMotion.tween(AppMotion.Quick)) +
                            shrinkVertically(animationSpec = AppMotion.tween()),
                    ) {
                        // The hint text may be null; the banner then shows an empty line rather
                        // than hiding.
                        ControlHintBanner(lastControlHint.value)
                    }
                    // Visibility follows the pending approvals list in RemoteState, while the
                    // banner itself only writes the separate approvals flag.
                    AnimatedVisibility(
                        visible = remoteState.approvals.isNotEmpty(),
                        enter = fadeIn(animationSpec = AppMotion.tween()) +
                            expandVertically(animationSpec = AppMotion.tween()),
                        exit = fadeOut(animationSpec = AppMotion.tween(AppMotion.Quick)) +
                            shrinkVertically(animationSpec = AppMotion.tween()),
                    ) {
                        // Tapping sets approvals to true; opening the approvals view from that
                        // flag is left to whoever reads it.
                        ApprovalsBanner(approvals)
                    }
                    // Captured when this branch composes, so a reply sent from the timeline goes
                    // to the thread that was current at that composition.
                    val currentThread = remoteState.threadId
                    // The welcome screen needs both no items and no history load in progress, so
                    // an empty list that is still loading shows the timeline instead of flashing
                    // the welcome screen.
                    if (remoteState.items.isEmpty() && !remoteState.historyLoading) {
                        // A chosen prompt replaces the draft stored under draftKey in the shared
                        // drafts map, rather than sending it.
                        WelcomeScreen(onWelcomePrompt = { prompt -> drafts.value = drafts.value.edit(draftKey, prompt) })
                    } else {
                        // Paging is driven from here: onLoadOlder asks for older history,
                        // onLoadTurnItems fills item windows within a turn, and historyGeneration
                        // lets the timeline tell a reload apart from an appended page.
                        ConversationTimeline(
                            items = remoteState.items,
                            historyGeneration = remoteState.historyGeneration,
                            initialHistoryReady = remoteState.initialHistoryReady,
                            historyLoading = remoteState.historyLoading,
                            hasMoreHistory = remoteState.hasMoreHistory,
                            running = remoteState.running,
                            turnId = remoteState.turnId,
                            onLoadOlder = { repository.loadOlderHistory() },
                            onOpenArtifact = { path ->
                                scope.launch { downloadArtifact(repository, path, artifact) }
                            },
                            onRefresh = { repository.runAction { repository.refreshCurrentLatest() } },
                            onReply = { requestId, decision, note ->
                                repository.reply(currentThread, requestId, decision, note)
                            },
                            itemWindows = remoteState.history.itemWindows,
                            onLoadTurnItems = repository::loadOlderTurnItems,
                        )
                    }
                }
            }
        }
    }
}

/** Why the conversation cannot be controlled right now. */
@Composable
private fun ControlHintBanner(text: String?) {
    // The test tag lets UI tests find the banner whatever its text.
    Surface(color = MaterialTheme.colorScheme.surfaceContainer, modifier = Modifier.fillMaxWidth().testTag("control-hint")) {
        Text(text.orEmpty(), Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/** Pending approvals and questions; a tap opens them. */
@Composable
private fun ApprovalsBanner(show: MutableState<Boolean>) {
    // The whole banner width is the tap target, so a tap anywhere sets the flag.
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth().clickable { show.value = true }.testTag("approvals-banner"),
    ) {
        Text("电脑正在等待你处理请求，点击查看", Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Downloads [path] from the desktop; the file then waits in [artifact] for the person to open or save it. */
private suspend fun downloadArtifact(repository: RemoteRepository, path: String, artifact: MutableState<Pair<File, String>?>) {
    // The download runs in the caller's coroutine scope, so it lives only as long as that scope.
    try {
        // The artifact is assigned only when fetchArtifact returns, so a failed download leaves
        // any earlier value in place.
        artifact.value = repository.fetchArtifact(path)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so a cancelled scope stops the coroutine normally; without this
        // branch the general catch below would report cancellation as a download error.
        throw cancelled
    } catch (error: Exception) {
        // Any other exception becomes an error report with a fallback text when it has no message,
        // and artifact is not changed.
        repository.reportError(error.message ?: "无法取回文件")
    }
}
