/*
 * One span of styled text; the flags combine, and a non-null target makes it a link.
 */
package cn.pridevik.astraremote

internal data class MarkdownRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val strike: Boolean = false,
    val target: MarkdownTarget? = null,
)
