/*
 * Tracks a mailbox read position restored from a JSON record: a set of seen message ids and a
 * numeric cursor, which defaults to 0. Callers advance it with accepted or completedPage, and then
 * commit writes back only if the cursor moved.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

class MailboxCheckpoint(record: JSONObject) {
    private val seen = linkedSetOf<String>().apply {
        val items = record.optJSONArray("seen")
        if (items != null) for (i in 0 until items.length()) add(items.getString(i))
    }
    private val initialCursor = record.optLong("cursor")
    private var cursor = initialCursor

    fun hasSeen(id: String) = id in seen

    fun accepted(after: Long, messageId: String? = null) {
        // The cursor must strictly increase here, so an equal value is rejected.
        require(after > cursor) { "转发消息序号无效" }
        messageId?.let(seen::add)
        cursor = after
    }

    fun completedPage(through: Long) {
        // Unlike accepted, this allows an unchanged cursor.
        require(through >= cursor) { "转发消息分页无效" }
        cursor = through
    }

    fun commit(record: JSONObject): Boolean {
        if (cursor == initialCursor) return false
        // Only the 5000 most recently inserted ids are kept.
        record.put("seen", JSONArray(seen.toList().takeLast(5000))).put("cursor", cursor)
        return true
    }
}
