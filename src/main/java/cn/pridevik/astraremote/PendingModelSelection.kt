package cn.pridevik.astraremote

/**
 * Holds a requested model and effort next to the baseline they were chosen against, so only real
 * changes are sent.
 */
data class PendingModelSelection(
    val revision: Long,
    val threadId: String?,
    val historyGeneration: Long,
    val baselineModel: String?,
    val baselineEffort: String?,
    val model: String,
    val effort: String?
) {
    // Empty when the model is unchanged from the baseline
    val selectedModel: String
        get() = model.takeIf { it != baselineModel }.orEmpty()

    // Empty when both model and effort are unchanged from the baseline
    val selectedEffort: String
        get() = effort.takeIf { model != baselineModel || it != baselineEffort }.orEmpty()

    /**
     * Matches on thread and history generation only; a null thread id matches only a null thread
     * id.
     */
    fun belongsTo(threadId: String?, generation: Long) =
        this.threadId == threadId && historyGeneration == generation
}
