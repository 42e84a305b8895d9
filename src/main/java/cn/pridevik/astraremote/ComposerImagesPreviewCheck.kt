/*
 * Clears a stale preview selection so the preview never refers to an image no longer in the list.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

internal fun composerImagesPreviewCheck(
  images: List<ComposerImage>,
  previewId: MutableState<String?>
) {
  // Runs only when an id is set; with an empty list, any set id is cleared.
  if (previewId.value != null && images.none { it.id == previewId.value }) {
    previewId.value = null
  }
}
