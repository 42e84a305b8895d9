/*
 * Selects an image for preview by storing its id in previewId.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

internal fun selectImageAction(image: ComposerImage, previewId: MutableState<String?>) {
  previewId.value = image.id
}
