/*
 * Wraps one JSON notification with its thread, connection epoch and revision. parse rejects
 * unknown kinds, blank or overlong ids and epochs, missing, negative or fractional revisions, and
 * payloads over 4096 characters. The buffer compares key to spot duplicate signals.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class NotificationSignal(
    val value: JSONObject,
    val threadId: String,
    val epoch: String,
    val revision: Long
) {
    val key: String
        get() = listOf("kind", "threadId", "turnId", "requestId", "status", "attentionKind")
            .joinToString("\u001f") { value.optString(it) }

    companion object {
        private val kinds = setOf(
            "turn.started",
            "turn.completed",
            "attention",
            "attention.resolved",
            "attention.answered"
        )

        fun parse(value: JSONObject): NotificationSignal? {
            val threadId = value.optString("threadId")
            val epoch = value.optString("connectionEpoch")
            // The revision must be a JSON number; a numeric string is rejected.
            val revision = (value.opt("revision") as? Number) ?: return null
            return NotificationSignal(value, threadId, epoch, revision.toLong())
                .takeIf {
                    value.optString("kind") in kinds &&
                        threadId.isNotBlank() &&
                        threadId.length <= 128 &&
                        epoch.isNotBlank() &&
                        epoch.length <= 256 &&
                        it.revision >= 0 &&
                        it.revision.toDouble() == revision.toDouble() &&
                        value.toString().length <= 4_096
                }
        }
    }
}
