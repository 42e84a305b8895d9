/*
 * Parses terminal output with TerminalParser on Dispatchers.Default, keeping the work off the
 * caller's thread.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun parseCommandTerminal(output: String): TerminalOutput =
    withContext(Dispatchers.Default) {
        TerminalParser.parse(output)
    }
