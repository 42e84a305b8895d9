/*
 * Reads an optional change of model and reasoning effort from JSON, and records separately whether
 * each key was sent.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class DesktopModelSelectionUpdate(
    val hasModel: Boolean = false,
    val model: String? = null,
    val hasEffort: Boolean = false,
    val effort: String? = null,
) {
    companion object {
        fun parse(value: JSONObject): DesktopModelSelectionUpdate {
            // The has flags let callers tell an absent key apart from one that was sent empty or
            // null.
            val hasModel = value.has("model")
            // optString gives "" for a missing key and "null" for JSON null, so both become a null
            // model. For {"model":null}, hasModel is true and model is null.
            val model = value.optString("model").takeIf(String::isNotBlank)?.takeIf { it != "null" }
            val hasEffort = value.has("latestReasoningEffort")
            val effort = value.optString("latestReasoningEffort").takeIf(String::isNotBlank)?.takeIf { it != "null" }
            return DesktopModelSelectionUpdate(
                hasModel = hasModel,
                model = model,
                hasEffort = hasEffort,
                effort = effort,
            )
        }
    }
}
