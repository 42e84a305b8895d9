/*
 * Applies one watch event to a WatchedContent snapshot and returns a new snapshot. It copies every
 * field into locals, updates them by event method (turn start or end, item update, status change),
 * then applies any explicit activeTurnId and canControl from the event. Other methods leave
 * history and items untouched but still honour those two overrides. Items and turns delivered here
 * are added to the canonical key and turn sets.
 */
package cn.pridevik.astraremote

import org.json.JSONException
import org.json.JSONObject

internal object WatchContent {
    /**
     * Branches reassign only the locals they change; every local goes into the returned object at
     * the end.
     */
    @Throws(JSONException::class)
    fun reduce(current: WatchedContent, event: WatchEvent): WatchedContent {
        val params = event.params
        var history = current.history
        var items = current.items
        var activeTurnId = current.activeTurnId
        var canControl = current.canControl
        var canonicalItemKeys = current.canonicalItemKeys
        var canonicalTurnIds = current.canonicalTurnIds
        when (event.method) {
            "thread/status/changed" -> {
                // Idle clears the active turn only when the event carries no explicit
                // activeTurnId, which is applied after the when.
                if (!params.has("activeTurnId") && params.optJSONObject("status")?.optString("type") == "idle") {
                    activeTurnId = null
                }
            }

            "turn/started", "turn/completed" -> {
                val turn = params.optJSONObject("turn")
                // Prefers the nested turn id, falls back to the top-level turnId, and may stay
                // blank.
                val turnId = turn?.optString("id").orEmpty()
                    .ifBlank { params.optString("turnId") }
                // With no status in the event, the status is inferred from the method.
                val status = turn?.optString("status").orEmpty()
                    .ifBlank { if (event.method == "turn/started") "inProgress" else "completed" }
                history = history.recordTurn(turnId, status, authoritative = true)
                if (turnId.isNotBlank()) canonicalTurnIds += turnId
                turn?.optJSONArray("items")?.let { rawItems ->
                    for (index in 0 until rawItems.length()) {
                        rawItems.optJSONObject(index)?.let { raw ->
                            val turnStatus = history.turnStatuses[turnId]
                            val item = ThreadHistory.parseItem(
                                item = raw,
                                turnId = turnId,
                                turnStatus = turnStatus ?: status
                            )
                            items = CanonicalItems.upsert(items, item)
                            history = history.recordItem(turnId, item.id)
                            canonicalItemKeys += item.stableKey
                        }
                    }
                }
                // Every item of this turn, including ones from earlier events, takes on the turn's
                // current status.
                val turnStatus = history.turnStatuses[turnId]
                items = items.map { item -> if (item.turnId == turnId) item.copy(status = turnStatus ?: status) else item }
                if (!params.has("activeTurnId")) {
                    // A start becomes active only if history still marks it inProgress; a
                    // completion clears the active turn only if it was this turn.
                    activeTurnId = when {
                        event.method == "turn/started" &&
                            history.turnStatuses[turnId] == "inProgress" -> turnId
                        event.method == "turn/completed" && activeTurnId == turnId -> null
                        else -> activeTurnId
                    }
                }
            }

            "item/updated" -> {
                val raw = params.optJSONObject("item")
                if (raw != null) {
                    // Item updates without a turn id are ignored.
                    val turnId = params.optString("turnId")
                    if (turnId.isNotBlank()) {
                        val item = ThreadHistory.parseItem(
                            item = raw,
                            turnId = turnId,
                            turnStatus = history.turnStatuses[turnId].orEmpty()
                        )
                        items = CanonicalItems.upsert(items, item)
                        history = history.recordItem(turnId, item.id)
                        canonicalItemKeys += item.stableKey
                        canonicalTurnIds += turnId
                    }
                }
            }
        }
        // An explicit activeTurnId in the event overrides whatever the method handling derived.
        if (params.has("activeTurnId")) {
            // JSON null or a blank value clears the active turn; non-string values are
            // stringified.
            activeTurnId = params.opt("activeTurnId")?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }
        }
        // The active turn's items are forced to inProgress, overriding statuses set above; for
        // example, turn/completed for t1 with activeTurnId "t1" leaves t1's items inProgress.
        activeTurnId?.takeIf { it.isNotBlank() }?.let { activeId ->
            history = history.recordActiveTurn(activeId)
            items = items.map { item -> if (item.turnId == activeId) item.copy(status = "inProgress") else item }
        }
        // Without the key, the previous canControl value is kept.
        if (params.has("canControl")) canControl = params.optBoolean("canControl", false)
        return WatchedContent(history, items, activeTurnId, canControl, canonicalItemKeys, canonicalTurnIds)
    }
}
