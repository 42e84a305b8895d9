/*
 * Shows a 22 dp loading indicator, tagged for tests, that spins only when motion is enabled.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.imageLoadingIndicator(motionEnabled: Boolean) {
  if (motionEnabled) {
    CircularProgressIndicator(
      modifier = Modifier.size(22.dp).testTag("image-loading"),
      strokeWidth = 2.dp,
    )
  } else {
    // With motion off, a fixed arc at 15% progress replaces the spinner, so nothing animates but
    // the same size, stroke and test tag remain.
    CircularProgressIndicator(
      progress = { 0.15F },
      modifier = Modifier.size(22.dp).testTag("image-loading"),
      strokeWidth = 2.dp,
    )
  }
}
