/*
 * Decides when a host-advertised continue action may be shown and submitted, and keeps
 * RemoteState's continueOffer and pendingContinue consistent. reconcile folds each incoming JSON
 * update into an offer stamped with thread, history generation, connection epoch and revision.
 * available exposes that offer only against a matching ready watch. claim turns an available offer
 * into a PendingContinue. acknowledged and definiteRejection classify the host's reply, and
 * selection carries or drops both fields when the selected thread changes.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

internal object ContinueActionPolicy {
    const val UNCERTAIN_MESSAGE = "继续操作尚未确认，请同步查看电脑结果"

    private val definiteRejections = setOf(
        "TURN_CONTINUE_STALE",
        "TURN_CONTINUE_UNAVAILABLE",
        "TURN_CONTINUE_UNSUPPORTED",
        "TURN_CONTINUE_READ_ONLY",
        "TURN_CONTINUE_INVALID"
    )

    /**
     * Only these five codes return true; any other code returns false.
     */
    fun definiteRejection(code: String): Boolean = code in definiteRejections

    /**
     * The reply counts only when applied is the Boolean true and threadId equals the pending
     * offer's thread; a missing key yields null and fails.
     */
    fun acknowledged(result: JSONObject, pending: PendingContinue): Boolean =
        result.opt("applied") == true && result.opt("threadId") == pending.offer.threadId

    fun claim(
        state: RemoteState,
        expected: RemoteContinueOffer,
        requestId: String,
        transport: Long,
        pair: String
    ): PendingContinue? {
        // Refuses when the caller's offer is no longer the current one or is not currently
        // available, or when a continue or fast-mode update is already in flight.
        if (
            state.continueOffer != expected ||
            available(state) != expected.action ||
            state.pendingContinue != null ||
            state.pendingFastModeUpdate != null
        ) {
            return null
        }
        val pendingSelection = state.pendingModelSelection
        // A pending model selection from another thread or history generation blocks the claim
        // instead of being dropped.
        if (
            pendingSelection != null &&
            !pendingSelection.belongsTo(state.threadId, state.historyGeneration)
        ) {
            return null
        }
        if (pair.isBlank()) return null
        return PendingContinue(
            requestId = requestId,
            offer = expected,
            transportGeneration = transport,
            pairId = pair,
            submittedModelSelection = pendingSelection?.takeIf {
                it.belongsTo(state.threadId, state.historyGeneration)
            }
        )
    }

    fun selection(previous: RemoteState, next: RemoteState): RemoteState {
        // Switching to another thread, or to none, discards the offer and the pending request.
        // Staying on the same thread keeps both, restamped with the next history generation so
        // their belongsTo checks still match.
        if (next.threadId == null || next.threadId != previous.threadId) {
            return next.copy(continueOffer = null, pendingContinue = null)
        }
        return next.copy(
            continueOffer = previous.continueOffer?.copy(
                historyGeneration = next.historyGeneration
            ),
            pendingContinue = previous.pendingContinue?.let {
                it.copy(offer = it.offer.copy(historyGeneration = next.historyGeneration))
            }
        )
    }

    /** Exposes a continuation only while a complete semantic-watch snapshot at-or-after its freshness supports it. */
    fun available(state: RemoteState): RemoteContinueAction? {
        val offer = state.continueOffer ?: return null
        val watch = state.watch ?: return null
        val action = offer.action
        // Example: an offer at revision 5 stays hidden while the watch is at revision 4, and
        // appears once the watch reaches 5.
        return action.takeIf {
            state.canControl && !state.running && watch.ready &&
                watch.threadId == state.threadId &&
                watch.historyGeneration == state.historyGeneration &&
                offer.belongsTo(state.threadId, state.historyGeneration, watch.connectionEpoch) &&
                offer.revision <= watch.revision
        }
    }

    fun reconcile(
        state: RemoteState,
        source: JSONObject,
        epoch: String,
        revision: Long,
        transport: Long,
        pair: String?,
        snapshot: Boolean = false
    ): RemoteState {
        if (state.running) return state.copy()
        val retainedOffer = state.continueOffer?.takeIf {
            it.belongsTo(state.threadId, state.historyGeneration, epoch)
        }
        val retainedPending = state.pendingContinue?.takeIf {
            it.belongsTo(state.threadId, state.historyGeneration, epoch, transport, pair)
        }
        // The floor is -1 when nothing was retained, so any revision passes. Example: with a
        // retained offer at 7, an update at revision 6 returns only the retained values.
        val floor = maxOf(retainedOffer?.revision ?: -1L, retainedPending?.offer?.revision ?: -1L)
        if (revision < floor) {
            return state.copy(continueOffer = retainedOffer, pendingContinue = retainedPending)
        }
        // In a snapshot a missing key means there is no offer. In a partial update it means the
        // offer is unchanged, so the retained offer stays.
        if (!source.has("continueAction")) {
            return state.copy(
                continueOffer = retainedOffer.takeUnless { snapshot },
                pendingContinue = retainedPending
            )
        }
        val raw = source.opt("continueAction")
        // An explicit null clears both the offer and the pending request. A value that parse
        // rejects clears the offer but keeps the pending request.
        val action = raw?.takeUnless { it == JSONObject.NULL }?.let { RemoteContinueAction.parse(it) } ?: run {
            val definiteAbsence = raw == null || raw == JSONObject.NULL
            return state.copy(
                continueOffer = null,
                pendingContinue = retainedPending.takeIf { !definiteAbsence }
            )
        }
        // Without a selected thread no offer can be stamped, so both fields are cleared.
        val thread = state.threadId ?: return state.copy(continueOffer = null, pendingContinue = null)
        return state.copy(
            continueOffer = RemoteContinueOffer(
                action = action,
                threadId = thread,
                historyGeneration = state.historyGeneration,
                connectionEpoch = epoch,
                revision = revision
            ),
            pendingContinue = retainedPending?.takeIf { it.offer.action == action }
        )
    }
}
