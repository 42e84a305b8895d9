/*
 * Wraps a per-item key function as a lookup by list index.
 */
package cn.pridevik.astraremote

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { index -> key(items[index]) }
