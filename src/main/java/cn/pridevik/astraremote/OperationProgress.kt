/*
 * Shows a full-width linear progress bar that fades and expands in while remote work runs and
 * collapses when it ends. The main bar follows busy or commandBusy. The drawer bar follows thread
 * catalog loading unless the caller disables it. Both go through one private helper that applies
 * the test tag and picks an indeterminate or fixed bar depending on app motion.
 */
package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun MainOperationProgress(state: RemoteState, modifier: Modifier = Modifier) {
    OperationProgress(state.busy || state.commandBusy, "main-operation-progress", modifier)
}

@Composable
fun DrawerCatalogProgress(state: RemoteState, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // With enabled false the drawer bar stays hidden whatever the catalog loading state.
    OperationProgress(enabled && state.threadCatalogLoading, "drawer-catalog-progress", modifier)
}

@Composable
private fun OperationProgress(visible: Boolean, tag: String, modifier: Modifier) {
    val motionEnabled = appMotionEnabled()
    // The caller's modifier goes on the indicator rather than on AnimatedVisibility, so sizing and
    // the test tag apply to the bar itself.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(AppMotion.tween(AppMotion.Quick)) + expandVertically(AppMotion.tween(AppMotion.Quick)),
        exit = fadeOut(AppMotion.tween(AppMotion.Quick)) + shrinkVertically(AppMotion.tween(AppMotion.Quick))
    ) {
        if (motionEnabled) {
            LinearProgressIndicator(modifier = modifier.fillMaxWidth().testTag(tag))
        } else {
            // Static indicator when animations are disabled
            LinearProgressIndicator(
                progress = { 0.15f },
                modifier = modifier.fillMaxWidth().testTag(tag)
            )
        }
    }
}
