/*
 * Key function that ignores its argument and always returns null.
 */
package cn.pridevik.astraremote

private val DefaultItemKey: (Any) -> Any? = { null }
