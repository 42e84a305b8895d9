/*
 * Keeps a bounded, oldest-first list of notification thread ids inside a JSON record; read cleans
 * the stored array and remember rewrites it.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

object NotificationThreads {
    fun read(record: JSONObject): List<String> =
        record.optJSONArray("notificationThreadIds")?.let { values ->
            (0 until values.length())
                .map { values.optString(it) }
                .filter { it.isNotBlank() && it.length <= 128 }
                .distinct()
                .takeLast(8)
        }.orEmpty()

    fun remember(record: JSONObject, threadId: String) {
        require(threadId.isNotBlank() && threadId.length <= 128)
        // An existing id moves to the end as newest; with eight ids stored, remembering a ninth
        // drops the oldest.
        val result = (read(record).filterNot { it == threadId } + threadId).takeLast(8)
        record.put("notificationThreadIds", JSONArray(result))
    }
}
