package cn.pridevik.astraremote

@kotlin.jvm.JvmSynthetic
internal fun <T> itemKeyOf(key: (T) -> Any?, items: List<T>, index: Int): Any? {
  // The index must be within items, or the list lookup throws.
  return key.invoke(items[index])
}
