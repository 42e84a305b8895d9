/*
 * Returns the key of the item at index; an out-of-range index throws.
 */
package cn.pridevik.astraremote

internal fun <T> itemKeyOf(key: (T) -> Any?, items: List<T>, index: Int): Any? {
  return key(items[index])
}
