/*
 * Holds notification signals that arrive before a subscription snapshot is available, then hands
 * back the ones a snapshot admits. Signals are staged only when they match the caller's current
 * connection epoch. Duplicates are ignored, and the oldest entry is evicted when the buffer is
 * full. authorize then takes the signals for the snapshot's threads out of the single shared list.
 * It prunes whatever that snapshot makes obsolete and returns the survivors in revision order.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

class NotificationDiscoveryBuffer(private val capacity: Int = 256) {
    private val signals = mutableListOf<NotificationSignal>()
    val size: Int
        get() = signals.size

    fun clear() = signals.clear()

    /**
     * Returns true for a duplicate as well as a new signal, so false means only that the epoch was
     * null or did not match; at capacity the oldest staged signal is dropped first, e.g. with 256
     * held the one at index 0 goes before the new one is added.
     */
    fun stage(signal: NotificationSignal, epoch: String?): Boolean {
        if (epoch == null || signal.epoch != epoch) return false
        if (signals.any { it.epoch == signal.epoch && it.revision == signal.revision && it.key == signal.key }) {
            return true
        }
        if (signals.size >= capacity) signals.removeAt(0)
        signals += signal
        return true
    }

    fun authorize(snapshot: NotificationSubscriptionSnapshot): List<NotificationSignal> {
        val eligible = signals.filter {
            it.epoch == snapshot.epoch && it.threadId in snapshot.threadIds
        }
        // Signals for snapshot threads are already copied into eligible. What stays buffered is
        // current-epoch signals for other threads that are newer than the snapshot, kept for a
        // later snapshot.
        signals.removeAll {
            it.epoch != snapshot.epoch ||
                it.threadId in snapshot.threadIds ||
                it.revision <= snapshot.revision
        }
        // Signals newer than the snapshot pass; older ones only if they complete a turn
        // or still match a pending attention request in the snapshot.
        return eligible
            .filter {
                // && binds tighter than ||, so snapshotStillWaiting gates only attention signals;
                // e.g. with snapshot revision 10, an attention signal at revision 7 passes only if
                // its request still appears in the snapshot.
                it.revision > snapshot.revision ||
                    it.value.optString("kind") == "turn.completed" ||
                    it.value.optString("kind") == "attention" &&
                    snapshotStillWaiting(snapshot, it)
            }
            .sortedBy { it.revision }
    }

    private fun snapshotStillWaiting(
        snapshot: NotificationSubscriptionSnapshot,
        signal: NotificationSignal
    ): Boolean {
        // getJSONArray throws JSONException if the snapshot lacks a states array, unlike the opt
        // lookups used elsewhere.
        val states = snapshot.value.getJSONArray("states")
        // A signal without a requestId can never match, so it is rejected before scanning.
        val requestId = signal.value.optString("requestId").ifBlank { return false }
        for (index in 0 until states.length()) {
            val thread = states.getJSONObject(index)
            // States marked unavailable are not trusted to confirm a pending request.
            if (thread.optString("threadId") != signal.threadId ||
                thread.optBoolean("unavailable")
            ) {
                continue
            }
            val attention = thread.optJSONArray("attention") ?: continue
            for (item in 0 until attention.length()) {
                val request = attention.getJSONObject(item)
                // Both the request id and the kind must match, comparing the signal's
                // attentionKind with the request's kind field.
                if (request.optString("requestId") == requestId &&
                    request.optString("kind") == signal.value.optString("attentionKind")
                ) {
                    return true
                }
            }
        }
        return false
    }
}
