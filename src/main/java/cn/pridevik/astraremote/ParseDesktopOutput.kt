/*
 * Parses desktop output in the given format with DesktopOutputParser on Dispatchers.Default,
 * suspending the caller until the blocks are ready.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun parseDesktopOutput(
    source: String,
    format: String,
): List<DesktopOutputBlock> =
    withContext(Dispatchers.Default) {
        DesktopOutputParser.parse(
            source,
            format,
        )
    }
