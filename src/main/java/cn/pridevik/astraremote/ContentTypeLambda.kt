/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package cn.pridevik.astraremote

private class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { index -> contentType(items[index]) }
