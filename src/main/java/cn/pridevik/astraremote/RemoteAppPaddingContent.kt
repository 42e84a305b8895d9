/*
 * Builds the main body inside the scaffold padding, stacked top to bottom: operation progress, an
 * animated download panel, an animated error banner, and a page that fills the remaining height.
 * RemoteAppPaddingContent keeps the shared state holders, launchers and callbacks, and invoking it
 * with padding composes that column. The page area passes the chosen page name to
 * CloudAccountManager.pageContent, which reorders the same values into a RemoteAppPageContent
 * call. The banner reads its text from lastError, which it refreshes from the current state, and
 * its close button delegates to the repository.
 */
package cn.pridevik.astraremote

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.io.File
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: each field is read during composition or passed on unchanged to the
 * banner, the download panel or the page content.
 */
class RemoteAppPaddingContent(
    private val state: State<RemoteState>,
    private val lastDownload: MutableState<ArtifactDownloadProgress?>,
    private val motionEnabled: Boolean,
    private val repo: RemoteRepository,
    private val lastError: MutableState<String?>,
    private val screen: MutableState<String>,
    private val account: CloudAccountManager,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val scanCamera: () -> Unit,
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
    private val cloudState: State<CloudAccountState>,
    private val notificationsAllowed: MutableState<Boolean>,
    private val backgroundUnrestricted: MutableState<Boolean>,
    private val enableBackgroundAfterPermission: MutableState<Boolean>,
    private val hostManagement: MutableState<Boolean>,
    private val confirmReset: MutableState<Boolean>,
    private val updateMessage: MutableState<String?>,
    private val release: MutableState<JSONObject?>,
    private val manager: HostManager,
    private val hosts: HostManagerState,
    private val drafts: MutableState<ComposerDrafts>,
    private val draftKey: String,
    private val scope: CoroutineScope,
    private val lastControlHint: MutableState<String?>,
    private val approvals: MutableState<Boolean>,
    private val artifact: MutableState<Pair<File, String>?>
) {
    /**
     * Being an operator lets a caller use an instance directly as padding-taking content, for
     * example content(padding).
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Padding is applied after fillMaxSize, so the column covers the whole area while its
        // children stay inside the insets.
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Composed unconditionally, before both animated panels, and given the whole current
            // state.
            MainOperationProgress(state.value)
            // Shown while the state reports an artifact download. The exit fades with the quicker
            // AppMotion.Quick tween while shrinking at the default tween. lastDownload and
            // motionEnabled are passed to the panel unchanged.
            AnimatedVisibility(visible = state.value.artifactDownload != null, enter = fadeIn(animationSpec = AppMotion.tween()) + expandVertically(animationSpec = AppMotion.tween()), exit = fadeOut(animationSpec = AppMotion.tween(AppMotion.Quick)) + shrinkVertically(animationSpec = AppMotion.tween())) {
                ArtifactDownloadVisibilityContent(state = state, lastDownload = lastDownload, motionEnabled = motionEnabled, repo = repo)
            }
            // Visibility depends only on visibleError being non-null, but the banner's text comes
            // from lastError, not from the state.
            AnimatedVisibility(visible = state.value.visibleError != null, enter = fadeIn(animationSpec = AppMotion.tween()) + expandVertically(animationSpec = AppMotion.tween()), exit = fadeOut(animationSpec = AppMotion.tween(AppMotion.Quick)) + shrinkVertically(animationSpec = AppMotion.tween())) {
                errorContent(state = state, repo = repo, lastError = lastError)
            }
            AppPageTransition(
                // Cloud and settings pages are chosen explicitly; otherwise the page follows the connection state.
                targetState = if (screen.value != "cloud" && screen.value != "settings") {
                    // Worked example: with screen "chat", connectionEnabled true and linked false,
                    // the result is "pairing". connectionEnabled false gives "disconnected"
                    // whatever linked is.
                    if (!state.value.connectionEnabled) "disconnected" else if (!state.value.linked) "pairing" else "chat"
                } else {
                    screen.value
                },
                modifier = Modifier.weight(weight = 1f).fillMaxWidth(),
                ) {
                    // this@Column hands the page the ColumnScope it runs in. it is the page name
                    // that AppPageTransition is showing. pageContent returns a value that is
                    // invoked with that name. Its parameter order differs from this class's field
                    // order, so positional arguments must be kept aligned when either side
                    // changes.
                    account.pageContent(this@Column, context, repo, permission, screen, scanCamera, gallery, cloudState, state, notificationsAllowed, backgroundUnrestricted, enableBackgroundAfterPermission, hostManagement, confirmReset, updateMessage, release, manager, hosts, drafts, draftKey, scope, lastControlHint, approvals, artifact)(it)
                }
        }
    }
}

/** The error banner: the last error stays shown while the banner animates away. */
@Composable
private fun errorContent(state: State<RemoteState>, repo: RemoteRepository, lastError: MutableState<String?>) {
    // Runs on every recomposition. A non-null visibleError overwrites lastError, while a null one
    // leaves it untouched, so lastError changes only when a new error appears.
    state.value.visibleError?.let { lastError.value = it }
    // The test tag lets UI tests find the banner.
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth().testTag("error-banner")) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // orEmpty shows empty text if no error was ever recorded. weight(1f) gives the text
            // the width left after the close button.
            Text(
                lastError.value.orEmpty(),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            // Closing only asks the repository to clear the error. The banner hides once
            // visibleError becomes null, and lastError keeps its old value.
            IconButton(onClick = repo::clearError) { Icon(Icons.Outlined.Close, contentDescription = "关闭错误提示") }
        }
    }
}

/** The page for [RemoteAppPaddingContent]'s current screen, built from its state. */
internal fun CloudAccountManager.pageContent(
    columnScope: ColumnScope,
    context: Context,
    repo: RemoteRepository,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    screen: MutableState<String>,
    scanCamera: () -> Unit,
    gallery: ManagedActivityResultLauncher<String, Uri?>,
    cloudState: State<CloudAccountState>,
    state: State<RemoteState>,
    notificationsAllowed: MutableState<Boolean>,
    backgroundUnrestricted: MutableState<Boolean>,
    enableBackgroundAfterPermission: MutableState<Boolean>,
    hostManagement: MutableState<Boolean>,
    confirmReset: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
    release: MutableState<JSONObject?>,
    manager: HostManager,
    hosts: HostManagerState,
    drafts: MutableState<ComposerDrafts>,
    draftKey: String,
    scope: CoroutineScope,
    lastControlHint: MutableState<String?>,
    approvals: MutableState<Boolean>,
    artifact: MutableState<Pair<File, String>?>,
) = RemoteAppPageContent(
    columnScope, state.value, cloudState.value, this, scanCamera, gallery, context, screen, repo, notificationsAllowed,
    backgroundUnrestricted, enableBackgroundAfterPermission, permission, hosts, manager, hostManagement, confirmReset, updateMessage,
    release, draftKey, drafts, scope, lastControlHint, approvals, artifact,
)
