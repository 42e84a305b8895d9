/*
 * Holds a conversation that has not been created yet. isSelected matches only when no thread is
 * open and both generation and cwd agree. createParams builds the JSON request with cwd and
 * composer input, adding model and effort only when they are non-blank.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class NewConversationDraft(val generation: Long, val cwd: String) {
    fun isSelected(threadId: String?, currentGeneration: Long, currentCwd: String?) =
        threadId == null && generation == currentGeneration && cwd == currentCwd

    fun createParams(
        text: String,
        explicitModel: String = "",
        images: List<ComposerImage> = emptyList(),
        explicitEffort: String = ""
    ) = JSONObject().put("cwd", cwd).put("input", composerInput(text, images)).apply {
        if (explicitModel.isNotBlank()) put("model", explicitModel)
        if (explicitEffort.isNotBlank()) put("effort", explicitEffort)
    }
}
