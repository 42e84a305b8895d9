/*
 * Keeps notification bookkeeping inside a mutable JSON record: a queue of pending notices, ids
 * already delivered, active attention requests, the last known turn per thread, and the turn
 * currently being watched per thread. Input arrives through applyNotice for single signals,
 * reconcileNoticeState for full snapshots and reconcileApprovals for the local approval list. All
 * three end in enqueue, which skips any id already delivered or queued. Callers read pending and
 * then report each notice through posted or discard. Every list and map is capped by keeping its
 * newest entries, and all methods change the record in place.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and elements that are not objects are skipped.
 */
private fun JSONArray?.noticeObjects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)

/**
 * Returns null when the key is missing, holds JSON null or holds a blank string.
 */
private fun JSONObject.noticeString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

object NotificationLedger {
    private fun notices(record: JSONObject): List<JSONObject> =
        record.optJSONArray("pendingNotices").noticeObjects()

    private fun attention(record: JSONObject): List<JSONObject> =
        record.optJSONArray("activeAttention").noticeObjects()

    private fun delivered(record: JSONObject): List<String> =
        record.optJSONArray("deliveredNotices")?.let { values ->
            (0 until values.length()).map { values.getString(it) }
        }.orEmpty()

    /**
     * getString throws if a stored entry lacks id, title or body; enqueue always writes all three.
     */
    fun pending(record: JSONObject): List<RemoteNotice> = notices(record).map {
        RemoteNotice(
            it.getString("id"),
            it.getString("title"),
            it.getString("body"),
            it.optString("threadId").ifBlank { null },
        )
    }

    private fun enqueue(record: JSONObject, notice: RemoteNotice) {
        // Checking delivered ids stops a notice that was already shown from coming back when a
        // later reconcile queues it again.
        if (notice.id in delivered(record) || notices(record).any { it.optString("id") == notice.id }) return
        val entry = JSONObject().put("id", notice.id).put("title", notice.title).put("body", notice.body)
        notice.threadId?.let { entry.put("threadId", it) }
        // takeLast(256) drops the oldest pending notices once the queue is full.
        record.put("pendingNotices", JSONArray((notices(record) + entry).takeLast(256)))
    }

    fun posted(record: JSONObject, id: String) {
        // distinct keeps each id's first position, and takeLast(1024) keeps the newest ids; the
        // notice then leaves the pending queue.
        record.put("deliveredNotices", JSONArray((delivered(record) + id).distinct().takeLast(1024)))
        discard(record, id)
    }

    fun discard(record: JSONObject, id: String) {
        record.put("pendingNotices", JSONArray(notices(record).filter { it.optString("id") != id }))
    }

    /**
     * Approvals and attention requests share this prefix, so the same request maps to one notice
     * id, e.g. request 42 becomes approval-42.
     */
    fun approvalId(id: String) = "approval-$id"

    fun approval(record: JSONObject, request: Approval) {
        val id = approvalId(request.id.toString())
        val (title, body) = if (UserQuestions.isQuestion(request.method)) {
            "电脑需要补充信息" to "点击查看"
        } else "电脑需要你的批准" to "点击查看"
        enqueue(record, RemoteNotice(id, title, body, request.params.optString("threadId").ifBlank { null }))
    }

    fun reconcileApprovals(record: JSONObject, requests: List<Approval>, answeredIds: Set<String>) {
        (attentionIds(record) intersect answeredIds).forEach { resolveAttention(record, it) }
        val open = requests.filter { it.id.toString() !in answeredIds }
        // Example: requests 1 and 2, answered {2}, attention {2, 5}: request 2 is resolved, open
        // is [1], and active is {approval-1, approval-5}, so a pending approval-3 is dropped.
        val active = open.map { approvalId(it.id.toString()) }.toSet() +
            attentionIds(record).map { approvalId(it) }.toSet()
        record.put("pendingNotices", JSONArray(notices(record).filter {
            !it.optString("id").startsWith("approval-") || it.optString("id") in active
        }))
        // Re-queues open approvals and attention whose notices were removed; enqueue skips any
        // that are already queued or delivered.
        open.forEach { approval(record, it) }
        attention(record).forEach { enqueueAttention(record, it) }
    }

    /**
     * getString throws if an attention entry lacks requestId; keepAttention always stores one.
     */
    fun attentionIds(record: JSONObject): Set<String> = attention(record).map { it.getString("requestId") }.toSet()

    fun hasAttention(record: JSONObject, requestId: String) =
        requestId.isNotBlank() && attention(record).any { it.optString("requestId") == requestId }

    fun resolveAttention(record: JSONObject, requestId: String) {
        record.put("activeAttention", JSONArray(attention(record).filter { it.optString("requestId") != requestId }))
        discard(record, approvalId(requestId))
    }

    fun applyNotice(record: JSONObject, notice: JSONObject) {
        // Kinds not listed here leave the record unchanged.
        when (notice.optString("kind")) {
            "attention" -> {
                val threadId = notice.noticeString("threadId").orEmpty()
                // normalizeAttention yields null unless there is a requestId, a threadId and an
                // attentionKind of approval or question.
                normalizeAttention(notice, threadId, "attentionKind")?.let { keepAttention(record, it) }
            }
            "attention.answered", "attention.resolved" -> {
                notice.noticeString("requestId").orEmpty().takeIf(String::isNotBlank)?.let { resolveAttention(record, it) }
            }
            "turn.started" -> {
                val threadId = notice.noticeString("threadId").orEmpty()
                val turnId = notice.noticeString("turnId").orEmpty()
                if (threadId.isNotBlank() && turnId.isNotBlank()) {
                    // Passing no statuses means no earlier turn can be completed here; the call
                    // only records the new active turn.
                    observe(record, threadId, turnId, emptyMap())
                    rememberLatest(record, threadId, turnId)
                }
            }
            "turn.completed" -> {
                val threadId = notice.noticeString("threadId").orEmpty()
                val turnId = notice.noticeString("turnId").orEmpty()
                // A missing status counts as completed, while a non-terminal status is ignored.
                val status = notice.noticeString("status") ?: "completed"
                if (threadId.isNotBlank() && turnId.isNotBlank() && status in TERMINAL) {
                    // Read before completion, which clears the observed entry when it matches this
                    // turn.
                    val observed = record.optJSONObject("observedTurns")?.optString(threadId).orEmpty()
                    completion(record, threadId, turnId, status)
                    // The latest turn is updated only if no other turn is being watched, so a late
                    // completion of an older turn does not replace a newer started turn.
                    if (observed.isBlank() || observed == turnId) rememberLatest(record, threadId, turnId)
                }
            }
        }
    }

    fun reconcileNoticeState(record: JSONObject, snapshot: JSONObject) {
        val states = snapshot.optJSONArray("states").noticeObjects()
        // Null when the snapshot has no threadIds array; then nothing is pruned and every state
        // with a threadId is processed.
        val threads = snapshot.optJSONArray("threadIds")?.let { values ->
            (0 until values.length())
                .filterNot(values::isNull)
                .map { values.optString(it) }
                .filter(String::isNotBlank)
                .toSet()
        }
        val stored = record.optJSONObject("noticeThreadStates") ?: JSONObject()
        val observed = record.optJSONObject("observedTurns") ?: JSONObject()
        if (threads != null) {
            attention(record).filter { it.optString("threadId") !in threads }
                .forEach { resolveAttention(record, it.getString("requestId")) }
            stored.keys().asSequence().toList().filterNot(threads::contains).forEach(stored::remove)
            observed.keys().asSequence().toList().filterNot(threads::contains).forEach(observed::remove)
            record.put("pendingNotices", JSONArray(notices(record).filter {
                it.optString("threadId").isBlank() || it.optString("threadId") in threads
            }))
        }
        // Writing these objects back means the later calls that read them from the record, such as
        // observe and completion, act on the same instances that were pruned here.
        record.put("noticeThreadStates", stored).put("observedTurns", observed)
        states.forEach { value ->
            val threadId = value.noticeString("threadId").orEmpty()
            // Unavailable states are skipped completely: their attention and turn records are left
            // as they were.
            val summaryOnly = value.optBoolean("unavailable")
            if (
                threadId.isNotBlank() &&
                (threads == null || threadId in threads) &&
                !summaryOnly
            ) {
                val alerts = value.optJSONArray("attention").noticeObjects()
                    .mapNotNull { normalizeAttention(it, threadId, "kind") }
                    .distinctBy { it.getString("requestId") }
                val activeIds = alerts.map { it.getString("requestId") }.toSet()
                // Attention stored for this thread but missing from the snapshot is resolved,
                // which also discards its notice.
                attention(record)
                    .filter { it.optString("threadId") == threadId && it.optString("requestId") !in activeIds }
                    .forEach { resolveAttention(record, it.getString("requestId")) }
                alerts.forEach { keepAttention(record, it) }
                val explicitTurns = value.optJSONArray("turns").noticeObjects()
                    .filter { it.noticeString("id") != null }
                val turnStatuses = explicitTurns.associate { it.getString("id") to it.optString("status") }
                val active = value.noticeString("activeTurnId")
                // Falls back from the active turn to latestTurnId, then to the last listed turn,
                // then to an empty string.
                val latest = active
                    ?: value.noticeString("latestTurnId")
                    ?: explicitTurns.lastOrNull()?.optString("id").orEmpty()
                val previous = stored.optJSONObject(threadId)
                observe(record, threadId, active, turnStatuses)
                // A completion is raised only for a thread seen before, when the latest turn
                // changed, is not active and has a terminal status; e.g. stored t1 with
                // latestTurnId t2 completed and nothing active raises t2.
                if (
                    previous != null &&
                    latest.isNotBlank() &&
                    previous.optString("latestTurnId") != latest &&
                    active != latest &&
                    turnStatuses[latest] in TERMINAL
                ) {
                    completion(record, threadId, latest, turnStatuses.getValue(latest))
                }
                // With no active turn, any watched turn for the thread is dropped, including one
                // that observe kept because it was not terminal.
                if (active == null) {
                    record.optJSONObject("observedTurns")?.remove(threadId)
                }
                stored.put(threadId, JSONObject().put("latestTurnId", latest))
            }
        }
        // trimKeys removes keys from the front of the key iteration order until at most the limit
        // remain.
        trimKeys(stored, 128)
        record.put("noticeThreadStates", stored)
    }

    private fun normalizeAttention(source: JSONObject, threadId: String, kindField: String): JSONObject? {
        val requestId = source.noticeString("requestId").orEmpty()
        val kind = source.noticeString(kindField).orEmpty()
        // Only approval and question requests are tracked; anything else yields null.
        if (requestId.isBlank() || threadId.isBlank() || kind !in setOf("approval", "question")) return null
        return JSONObject().put("requestId", requestId).put("threadId", threadId)
            .put("kind", kind)
            .also { origin -> source.noticeString("turnId")?.let { origin.put("turnId", it) } }
    }

    private fun keepAttention(record: JSONObject, value: JSONObject) {
        val requestId = value.getString("requestId")
        // Replaces any entry with the same requestId, moves it to the end and keeps at most 256
        // entries.
        record.put("activeAttention", JSONArray((attention(record).filterNot {
            it.optString("requestId") == requestId
        } + value).takeLast(256)))
        enqueueAttention(record, value)
    }

    private fun enqueueAttention(record: JSONObject, value: JSONObject) {
        val requestId = value.getString("requestId")
        enqueue(record, RemoteNotice(
            approvalId(requestId),
            if (value.optString("kind") == "question") "电脑需要补充信息" else "电脑需要你的批准",
            "点击查看",
            value.getString("threadId"),
        ))
    }

    private fun rememberLatest(record: JSONObject, threadId: String, turnId: String) {
        val stored = record.optJSONObject("noticeThreadStates") ?: JSONObject()
        stored.put(threadId, JSONObject().put("latestTurnId", turnId))
        trimKeys(stored, 128)
        record.put("noticeThreadStates", stored)
    }

    private fun trimKeys(values: JSONObject, limit: Int) {
        values.keys().asSequence().toList().dropLast(limit).forEach(values::remove)
    }

    fun completion(record: JSONObject, threadId: String, turnId: String, status: String) {
        // Non-terminal or blank input is ignored, so callers can pass raw snapshot values.
        if (threadId.isBlank() || turnId.isBlank() || status !in TERMINAL) return
        val title = when (status) {
            "failed" -> "桌面任务失败"
            "interrupted", "cancelled" -> "桌面任务已停止"
            else -> "桌面任务已完成"
        }
        // The id is built from thread and turn, so each turn's outcome is queued at most once
        // while its id remains in the delivered list.
        enqueue(record, RemoteNotice("turn-$threadId-$turnId", title, "点击查看结果", threadId))
        val observed = record.optJSONObject("observedTurns")
        // The watched turn is cleared once its outcome has been queued, so observe will not raise
        // it again.
        if (observed != null && observed.optString(threadId) == turnId) observed.remove(threadId)
    }

    fun wasObserved(record: JSONObject, threadId: String, turnId: String): Boolean {
        return record.optJSONObject("observedTurns")?.optString(threadId) == turnId
    }

    // A previously observed turn that is no longer active but has ended still
    // gets its completion notice before the active turn is recorded.
    fun observe(record: JSONObject, threadId: String, activeTurnId: String?, statuses: Map<String, String>) {
        if (threadId.isBlank()) return
        val observed = record.optJSONObject("observedTurns") ?: JSONObject()
        val previousTurn = observed.optString(threadId)
        // Example: thread watched at t1, now active t2 with t1 failed, queues the failed notice
        // for t1 before t2 replaces it.
        if (previousTurn.isNotBlank() && previousTurn != activeTurnId && statuses[previousTurn] in TERMINAL) {
            completion(record, threadId, previousTurn, statuses.getValue(previousTurn))
        }
        when {
            !activeTurnId.isNullOrBlank() -> observed.put(threadId, activeTurnId)
            // With no active turn, a previous turn that has not ended stays watched until a later
            // status shows it ended.
            previousTurn.isNotBlank() && statuses[previousTurn] in TERMINAL -> observed.remove(threadId)
        }
        // Keeps at most 64 watched threads.
        trimKeys(observed, 64)
        record.put("observedTurns", observed)
    }

    fun clear(record: JSONObject) {
        // Resets all ledger state; with delivered ids gone, earlier notices can be queued again.
        listOf(
            "pendingNotices", "deliveredNotices", "observedTurns", "activeAttention",
            "noticeThreadStates", "notificationThreadIds", "lastThreadId",
        ).forEach(record::remove)
    }

    /**
     * Statuses that end a turn and can trigger a completion notice.
     */
    private val TERMINAL = setOf("completed", "failed", "interrupted", "cancelled")
}
