package cn.pridevik.astraremote

@kotlin.jvm.JvmSynthetic
internal fun <T> itemContentTypeOf(contentType: (T) -> Any?, items: List<T>, index: Int): Any? {
  // The index must be within items, or the list lookup throws.
  return contentType.invoke(items[index])
}
