/*
 * Styled span of parsed text, start inclusive, end exclusive.
 */
package cn.pridevik.astraremote

data class TerminalRun(val start: Int, val end: Int, val style: TerminalStyle)
