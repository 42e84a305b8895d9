/*
 * Keeps the drawer's pinned thread ids and per-directory expansion flags as an immutable value.
 * Each change returns a new copy, and the state is saved as a versioned JSON object inside a
 * shared record. restore falls back to an empty state when the record or version 1 is missing, and
 * it drops invalid, duplicate or excess entries.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

data class ConversationDrawerState(val pinnedThreadIds: List<String> = emptyList(), val directoryExpansion: Map<String, Boolean> = emptyMap()) {
    fun togglePin(id: String): ConversationDrawerState {
        require(validThreadId(id)) { "会话标识无效" }
        // An id that is already pinned is unpinned. A new pin goes to the front, so the list runs
        // newest first.
        return if (id in pinnedThreadIds) copy(pinnedThreadIds = pinnedThreadIds - id)
        else {
            // Only adding is capped: with 32 pins a 33rd throws IllegalStateException, while
            // unpinning always succeeds.
            check(pinnedThreadIds.size < 32) { "最多置顶 32 个会话" }
            copy(pinnedThreadIds = listOf(id) + pinnedThreadIds)
        }
    }

    fun setExpanded(key: String, expanded: Boolean): ConversationDrawerState {
        require(validDirectoryKey(key)) { "目录标识无效" }
        // Removing before re-inserting moves the key to the end of insertion order. Past 1024
        // keys, the least recently set ones are evicted first.
        val values = LinkedHashMap(directoryExpansion); values.remove(key); values[key] = expanded; while (values.size > 1024) values.remove(values.keys.first())
        return copy(directoryExpansion = values)
    }

    internal fun encode() = JSONObject().put("v", 1).put("pinnedThreadIds", JSONArray(pinnedThreadIds)).put("directoryExpansion", JSONObject().apply { directoryExpansion.forEach { (k, v) -> put(k, v) } })
    internal fun writeTo(record: JSONObject) {
        record.put(CONVERSATION_DRAWER_RECORD, encode())
    }

    companion object {
        internal fun restore(record: JSONObject): ConversationDrawerState {
            val stored = record.optJSONObject(CONVERSATION_DRAWER_RECORD) ?: return ConversationDrawerState()
            if (stored.optInt("v") != 1) return ConversationDrawerState()
            val threads = stored.optJSONArray("pinnedThreadIds")
            // Non-string entries are skipped and the first copy of a duplicate is kept. take(32)
            // matches the pin cap.
            val pins = (0 until (threads?.length() ?: 0)).mapNotNull { threads?.opt(it) as? String }.filter(::validThreadId).distinct().take(32)
            val directories = stored.optJSONObject("directoryExpansion")
            // Non-Boolean values are dropped after take(1024), so fewer than 1024 keys may be
            // restored.
            val folded = buildMap<String, Boolean> { directories?.keys()?.asSequence()?.filter(::validDirectoryKey)?.take(1024)?.forEach { key -> (directories.opt(key) as? Boolean)?.let { put(key, it) } } }
            return ConversationDrawerState(pins, folded)
        }
    }
}
