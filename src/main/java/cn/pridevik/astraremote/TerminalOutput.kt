package cn.pridevik.astraremote

/**
 * Terminal text with its escape sequences removed, and the styled runs over it.
 */
data class TerminalOutput(val text: String, val runs: List<TerminalRun>)
