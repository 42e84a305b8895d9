/*
 * Keeps approval requests and submitted question ids inside a caller-owned JSON record, under the
 * keys pendingApprovals and submittedQuestionIds. Each approval is a JSON object matched by its id
 * as a string, with optional answered and uncertain flags. add, the mark methods and responseError
 * set these flags, and answeredIds and respondingIds read them back. reconcile prunes one thread's
 * approvals against a snapshot, and clear drops both keys.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

object ApprovalPersistence {
    /**
     * Entries whose id, method or params cannot be read are skipped instead of failing the whole
     * restore.
     */
    fun restore(record: JSONObject): List<Approval> =
        record.optJSONArray("pendingApprovals").objects()
            .mapNotNull { raw ->
                runCatching {
                    Approval(
                        id = raw.get("id"),
                        method = raw.getString("method"),
                        params = raw.getJSONObject("params")
                    )
                }.getOrNull()
            }

    /**
     * Replaces any stored approval with the same id and appends the new copy at the end. The new
     * copy keeps answered if the old entry was answered, and otherwise keeps uncertain if the old
     * entry was uncertain.
     */
    fun add(record: JSONObject, payload: JSONObject) {
        val id = payload.get("id").toString()
        val alreadyAccepted = id in answeredIds(record)
        val responseAccepted = id in respondingIds(record) && !alreadyAccepted
        val retained = record.optJSONArray("pendingApprovals")
            .objects()
            .filter { it.get("id").toString() != id }
        // The payload is copied by reparsing, so later flag changes in the record do not alter the
        // caller's object.
        val stored = JSONObject(payload.toString())
        if (alreadyAccepted) stored.put("answered", true)
        if (responseAccepted) stored.put("uncertain", true)
        record.put("pendingApprovals", JSONArray(retained + stored))
    }

    fun answeredIds(record: JSONObject): Set<String> =
        record.optJSONArray("pendingApprovals").objects()
            .filter { it.optBoolean("answered") }
            .map { it.get("id").toString() }
            .toSet()

    /**
     * Marks the first entry with this id answered and drops uncertain, since the answer is now
     * confirmed; unknown ids are ignored.
     */
    fun markAnswered(record: JSONObject, id: String) {
        record.optJSONArray("pendingApprovals").objects()
            .firstOrNull { it.get("id").toString() == id }
            ?.apply { put("answered", true); remove("uncertain") }
    }

    /**
     * Ids counted as already responded to, either confirmed by answered or possibly sent by
     * uncertain.
     */
    fun respondingIds(record: JSONObject): Set<String> =
        record.optJSONArray("pendingApprovals").objects()
            .filter { it.optBoolean("answered") || it.optBoolean("uncertain") }
            .map { it.get("id").toString() }
            .toSet()

    fun markUncertain(record: JSONObject, id: String) {
        record.optJSONArray("pendingApprovals").objects()
            .firstOrNull { it.get("id").toString() == id }
            ?.put("uncertain", true)
    }

    /**
     * Only the uncertain reply code keeps the entry flagged uncertain. Any other code clears it,
     * so the id leaves respondingIds unless it is answered.
     */
    fun responseError(record: JSONObject, id: String, code: String) {
        val approval = record.optJSONArray("pendingApprovals").objects()
            .firstOrNull { it.get("id").toString() == id } ?: return
        if (code == "ASYNC_QUESTION_REPLY_UNCERTAIN") approval.put("uncertain", true)
        else approval.remove("uncertain")
    }

    /**
     * Non-string entries are discarded. distinct keeps an id at its first position, so
     * resubmitting a stored id does not move it to the end. With 256 stored ids, a new one evicts
     * the oldest.
     */
    fun rememberQuestionSubmission(record: JSONObject, id: String) {
        val ids = record.optJSONArray("submittedQuestionIds")?.let { array ->
            (0 until array.length()).mapNotNull { array.opt(it) as? String }
        }.orEmpty()
        record.put("submittedQuestionIds", JSONArray((ids + id).distinct().takeLast(256)))
    }

    fun wasQuestionSubmitted(record: JSONObject, id: String): Boolean {
        val array = record.optJSONArray("submittedQuestionIds") ?: return false
        return (0 until array.length()).any { array.opt(it) == id }
    }

    fun reconcile(
        record: JSONObject,
        threadId: String,
        epoch: String,
        throughRevision: Long,
        ids: Set<String>,
        answeredIds: Set<String>
    ) {
        require(threadId.isNotBlank() && epoch.isNotBlank() && throughRevision >= 0)
        // Every answered id must also be listed, otherwise the snapshot is rejected before the
        // record changes.
        require(ids.containsAll(answeredIds)) { "电脑返回了不一致的审批状态" }
        // For this thread keep only approvals of the current epoch that are newer than the snapshot or still listed in it
        val retained = record.optJSONArray("pendingApprovals").objects().filter { approval ->
            if (approval.optJSONObject("params")?.optString("threadId") != threadId) return@filter true
            val id = approval.get("id").toString()
            val recordedEpoch = approval.optString("connectionEpoch")
            val revision = approval.optLong("revision", -1)
            // Example with epoch E and throughRevision 5: revision 7 is kept even if unlisted, and
            // revision 3 is kept only if its id is in ids. Entries missing an epoch or revision,
            // or from another epoch, are dropped.
            recordedEpoch.isNotBlank() && revision >= 0 &&
                    recordedEpoch == epoch && (revision > throughRevision || id in ids)
        }
        // reconcile only sets answered; it never clears an existing flag.
        retained.forEach {
            if (it.optJSONObject("params")?.optString("threadId") == threadId &&
                it.get("id").toString() in answeredIds) it.put("answered", true)
        }
        record.put("pendingApprovals", JSONArray(retained))
    }

    fun remove(record: JSONObject, id: String) {
        val retained = record.optJSONArray("pendingApprovals").objects()
            .filter { it.get("id").toString() != id }
        record.put("pendingApprovals", JSONArray(retained))
    }

    fun clear(record: JSONObject) {
        record.remove("pendingApprovals")
        record.remove("submittedQuestionIds")
    }
}
