/*
 * Returns the content type of the item at index; an out-of-range index throws.
 */
package cn.pridevik.astraremote

internal fun <T> itemContentTypeOf(contentType: (T) -> Any?, items: List<T>, index: Int): Any? {
  return contentType(items[index])
}
