/*
 * Validates a notification subscription JSON object and wraps it in a snapshot that keeps the raw
 * object beside its parsed fields. parse throws on any structural or range violation. A snapshot
 * built by parse therefore holds at most 32 unique thread ids, a non-blank epoch, non-negative
 * integral revisions, and recent completions that each point at a listed thread.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

data class NotificationSubscriptionSnapshot(
    val value: JSONObject,
    val threadIds: Set<String>,
    val epoch: String,
    val scopeRevision: Long,
    val revision: Long,
    val completions: List<JSONObject>
) {
    companion object {
        fun parse(value: JSONObject): NotificationSubscriptionSnapshot {
            // The size cap is checked on the serialized text before any field is read, so an
            // oversized object fails before deeper validation.
            require(value.toString().length <= 262_144) { "提醒状态过大" }
            val epoch = value.getString("connectionEpoch")
            require(!(epoch.isBlank() || epoch.length > 256))
            val revision = integer(value, "revision")
            // A missing scopeRevision defaults to 0, but a present one must pass the same integer
            // check as revision.
            val scopeRevision = if (value.has("scopeRevision")) integer(value, "scopeRevision") else 0L
            val states = value.getJSONArray("threadIds")
            require(states.length() <= 32)
            val ids = (0 until states.length()).map { index ->
                states.getString(index).also(::validId)
            }.toSet()
            // Duplicates collapse in the set, so an array like ["a","a"] gives set size 1 against
            // length 2 and is rejected.
            require(ids.size == states.length())
            val completions = value.getJSONArray("states")
            require(completions.length() <= ids.size)
            val completionIds = (0 until completions.length()).map { index ->
                completions.getJSONObject(index).getString("threadId")
            }
            // Each state entry must name a distinct thread that also appears in threadIds; the
            // states array is validated here but not kept in the snapshot.
            require(completionIds.size == completionIds.distinct().size && ids.containsAll(completionIds))
            val recent = value.optJSONArray("recentCompletions")
            require((recent?.length() ?: 0) <= 32)
            // An absent recentCompletions yields an empty list; each present entry needs a listed
            // threadId, a valid turnId and one of four terminal statuses.
            val recentCompletions = recent?.let { array ->
                (0 until array.length()).map { index ->
                    array.getJSONObject(index).also { completion ->
                        require(completion.getString("threadId") in ids)
                        validId(completion.getString("turnId"))
                        require(
                            completion.getString("status") in setOf(
                                "completed", "failed", "interrupted", "cancelled"
                            )
                        )
                    }
                }
            }.orEmpty()
            return NotificationSubscriptionSnapshot(
                value = value,
                threadIds = ids,
                epoch = epoch,
                scopeRevision = scopeRevision,
                revision = revision,
                completions = recentCompletions
            )
        }

        private fun validId(raw: String) {
            require(!(raw.isBlank() || raw.length > 128 || raw.any(Char::isISOControl)))
        }

        private fun integer(value: JSONObject, name: String): Long {
            // Non-numeric values, including numeric strings, fail here with IllegalStateException
            // rather than IllegalArgumentException.
            val number = value.get(name) as? Number ?: error("提醒版本无效")
            // For 3.7, toLong gives 3, and 3.0 differs from 3.7, so the check below rejects it.
            val result = number.toLong()
            // Rejects negative and non-integral values
            require(!(result < 0 || number.toDouble() != result.toDouble()))
            return result
        }
    }
}
