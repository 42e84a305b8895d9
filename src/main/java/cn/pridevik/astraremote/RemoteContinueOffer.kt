/*
 * Ties a continue action to its thread, history generation and connection epoch; belongsTo
 * requires all three to match and ignores revision.
 */
package cn.pridevik.astraremote

data class RemoteContinueOffer(
    val action: RemoteContinueAction,
    val threadId: String,
    val historyGeneration: Long,
    val connectionEpoch: String,
    val revision: Long,
) {
    fun belongsTo(thread: String?, generation: Long, epoch: String?): Boolean =
        thread == threadId && generation == historyGeneration && epoch == connectionEpoch
}
