/*
 * Renders a close icon button, tagged per image id for tests, that hands that image's id to
 * onRemove when clicked.
 */
package cn.pridevik.astraremote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun removeImageButton(onRemove: (String) -> Unit, image: ComposerImage) {
  // The click lambda is remembered per onRemove and image pair, so it is rebuilt only when either
  // changes.
  IconButton(
    onClick = remember(onRemove, image) { { removeImageAction(onRemove, image) } },
    modifier = Modifier.testTag("remove-image-" + image.id),
  ) {
    // The null contentDescription gives accessibility services no label for this icon.
    Icon(Icons.Filled.Close, contentDescription = null)
  }
}
