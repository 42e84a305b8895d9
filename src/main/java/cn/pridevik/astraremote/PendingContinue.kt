/*
 * Holds a pending continue request tied to one continue offer, transport generation and pair id,
 * and builds its JSON parameters. The thread, expected turn and continuation token come from the
 * offer, and model and effort are added only when the submitted selection carries non-blank
 * values.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class PendingContinue(
    val requestId: String,
    val offer: RemoteContinueOffer,
    val transportGeneration: Long,
    val pairId: String,
    val uncertaintyMessage: String? = null,
    val submittedModelSelection: PendingModelSelection? = null
) {
    /**
     * Every condition must hold, so a changed transport generation or pair id makes the request
     * stale even when the offer still matches.
     */
    fun belongsTo(threadId: String?, generation: Long, epoch: String?, transport: Long, pair: String?) =
        offer.belongsTo(threadId, generation, epoch) && transport == transportGeneration && pair == pairId

    fun params(): JSONObject = JSONObject()
        .put("threadId", offer.threadId)
        .put("expectedTurnId", offer.action.turnId)
        .put("continuationToken", offer.action.token)
        .also { params ->
            submittedModelSelection?.selectedModel?.takeIf { it.isNotBlank() }?.let { params.put("model", it) }
            submittedModelSelection?.selectedEffort?.takeIf { it.isNotBlank() }?.let { params.put("effort", it) }
        }
}
