@file:JvmName("ThreadHistoryKt")

package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

internal val TERMINAL_TURN_STATUSES = setOf("completed", "interrupted", "cancelled", "failed")

internal fun JSONArray?.historyObjects(): List<JSONObject> = buildList {
    // A null array yields an empty list.
    if (this@historyObjects == null) return@buildList
    for (index in 0 until length()) {
        // Non-object entries are skipped silently.
        optJSONObject(index)?.let(::add)
    }
}
