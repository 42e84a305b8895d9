/*
 * Run attributes; null colors and false flags form the unstyled default.
 */
package cn.pridevik.astraremote

data class TerminalStyle(
    val foreground: Int? = null,
    val background: Int? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val faint: Boolean = false
)
