/*
 * Ignores the item and always returns null as its content type.
 */
package cn.pridevik.astraremote

internal fun itemDefaultContentType(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? {
  return null
}
