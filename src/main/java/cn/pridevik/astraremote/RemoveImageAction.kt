/*
 * Forwards only the image's id to onRemove, so callers remove images by id.
 */
package cn.pridevik.astraremote

internal fun removeImageAction(onRemove: (String) -> Unit, image: ComposerImage) {
  onRemove(image.id)
}
