package cn.pridevik.astraremote

@kotlin.jvm.JvmSynthetic
internal fun removeImageAction(onRemove: Function1<String, Unit>, image: ComposerImage) {
  // Only the id is passed out; the caller decides how removal happens.
  onRemove.invoke(image.id)
}
