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

/**
 * Bundles the state and handlers the main screen body needs, so the body is drawn by invoking an
 * instance with the caller's padding.
 */
class RemoteAppPaddingContent(
    private val stateRemote: State<RemoteState>,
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
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            MainOperationProgress(stateRemote.value)
            // Shown only while the remote state carries an artifact download; the exit fade uses a
            // shorter 140 duration than the enter.
            AnimatedVisibility(visible = stateRemote.value.artifactDownload != null, enter = fadeIn(animationSpec = AppMotion.tween()) + expandVertically(animationSpec = AppMotion.tween()), exit = fadeOut(animationSpec = AppMotion.tween(140)) + shrinkVertically(animationSpec = AppMotion.tween())) {
                artifactDownloadContent(stateRemote = stateRemote, lastDownload = lastDownload, motionEnabled = motionEnabled, repo = repo)
            }
            // The error banner stays visible exactly as long as visibleError is non-null.
            AnimatedVisibility(visible = stateRemote.value.visibleError != null, enter = fadeIn(animationSpec = AppMotion.tween()) + expandVertically(animationSpec = AppMotion.tween()), exit = fadeOut(animationSpec = AppMotion.tween(140)) + shrinkVertically(animationSpec = AppMotion.tween())) {
                errorContent(stateRemote = stateRemote, repo = repo, lastError = lastError)
            }
            // The page takes weight 1f, so it gets whatever height remains after the progress,
            // download and error rows and resizes as they expand or shrink.
            AppPageTransition(
                // Cloud and settings pages are chosen explicitly; otherwise the page follows the connection state.
                targetState = if (screen.value != "cloud" && screen.value != "settings") {
                    // Order matters: a disabled connection shows "disconnected" even when linked,
                    // and "pairing" only appears while the connection is enabled but unlinked.
                    if (!stateRemote.value.connectionEnabled) "disconnected" else if (!stateRemote.value.linked) "pairing" else "chat"
                } else {
                    screen.value
                },
                modifier = Modifier.weight(weight = 1f).fillMaxWidth(),
                ) {
                    // The enclosing Column scope is passed along with every piece of screen state
                    // the page content reads or updates.
                    account.pageContent(this@Column, context, repo, permission, screen, scanCamera, gallery, cloudState, stateRemote, notificationsAllowed, backgroundUnrestricted, enableBackgroundAfterPermission, hostManagement, confirmReset, updateMessage, release, manager, hosts, drafts, draftKey, scope, lastControlHint, approvals, artifact)
                }
        }
    }
}
