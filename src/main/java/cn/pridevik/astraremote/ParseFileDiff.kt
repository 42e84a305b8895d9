/*
 * Parses diff text with DiffParser on Dispatchers.Default, off the caller's thread.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun parseFileDiff(diff: String): ParsedDiff =
    withContext(Dispatchers.Default) {
        DiffParser.parse(diff)
    }
