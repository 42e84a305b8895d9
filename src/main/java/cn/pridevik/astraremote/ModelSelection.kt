/*
 * Turns the server's model list into RemoteModel values and works out which model and reasoning
 * effort apply. The user's selection wins over the desktop's, which wins over the defaults. A user
 * choice that differs from the desktop is held as a PendingModelSelection. reconcilePending,
 * validatePending and consumePending drop it when desktop updates, the model list or a submission
 * leave it stale. Also maps efforts to display labels and slider positions.
 */
package cn.pridevik.astraremote

import kotlin.math.roundToInt

import org.json.JSONObject

object ModelSelection {
    /**
     * Reads "data", falling back to "models". Entries with no usable model or id are skipped, and
     * a repeated id keeps only its first entry. The literal string "null" counts as absent.
     */
    fun parseModels(result: JSONObject): List<RemoteModel> =
        (result.optJSONArray("data") ?: result.optJSONArray("models")).objects().mapNotNull { entry ->
            val id = entry.optString("model").takeIf { it.isNotBlank() && it != "null" }
                ?: entry.optString("id").takeIf { it.isNotBlank() && it != "null" }
                ?: return@mapNotNull null
            val supportedEfforts = entry.optJSONArray("supportedReasoningEfforts").objects()
                .mapNotNull { it.optString("reasoningEffort").takeIf { value -> value.isNotBlank() && value != "null" } }
                .distinct()
            RemoteModel(
                id = id,
                name = entry.optString("displayName").takeIf { it.isNotBlank() && it != "null" } ?: id,
                supportedEfforts = supportedEfforts,
                defaultEffort = entry.optString("defaultReasoningEffort").takeIf { it in supportedEfforts },
                isDefault = entry.optBoolean("isDefault"),
                fastModeAvailable = entry.opt("fastModeAvailable") as? Boolean,
                fastServiceTier = (entry.opt("fastServiceTier") as? String)?.takeIf { it.isNotBlank() && it.length <= 128 }
            )
        }.distinctBy { it.id }

    /**
     * Returns the requested effort if the model supports it, otherwise the model's default,
     * otherwise null. A null model always yields null.
     */
    fun validEffort(model: RemoteModel?, requested: String?) =
        requested?.takeIf { it.isNotBlank() && model?.supportedEfforts.orEmpty().contains(it) }
            ?: model?.defaultEffort?.takeIf { model.supportedEfforts.orEmpty().contains(it) }

    fun modelChangedEffort(models: List<RemoteModel>, modelId: String, previousEffort: String) =
        if (modelId.isBlank()) "" else validEffort(models.firstOrNull { it.id == modelId }, previousEffort) ?: ""

    /**
     * With no explicit or desktop model, the entry flagged isDefault is used. A requested id that
     * is not in the list gives null, not the default.
     */
    fun effectiveModel(models: List<RemoteModel>, selectedModel: String, desktopModel: String?) =
        (selectedModel.ifBlank { desktopModel.orEmpty() }).let { requested ->
            if (requested.isBlank()) models.firstOrNull { it.isDefault }
            else models.firstOrNull { it.id == requested }
        }

    fun effectiveEffort(
        models: List<RemoteModel>,
        selectedModel: String,
        selectedEffort: String,
        desktopModel: String?,
        desktopEffort: String?
    ) = effectiveModel(models, selectedModel, desktopModel)?.let { model ->
        val requested = selectedEffort.ifBlank {
            // The desktop effort is inherited only when the user has not picked a model other than
            // the desktop's.
            if (selectedModel.isBlank() || selectedModel == desktopModel) desktopEffort else null
        }
        validEffort(model, requested)
    }

    fun pendingSelection(
        revision: Long,
        threadId: String?,
        generation: Long,
        desktopModel: String?,
        desktopEffort: String?,
        model: String,
        effort: String?
    ) = if (model == desktopModel && (effort == null || effort == desktopEffort)) {
        // Nothing is pending when the chosen model equals the desktop's and the effort is unset or
        // also equal.
        null
    } else {
        PendingModelSelection(
            revision, threadId, generation, desktopModel, desktopEffort, model, effort
        )
    }

    fun reconcilePending(
        pending: PendingModelSelection?,
        threadId: String?,
        generation: Long,
        desktopModel: String?,
        desktopEffort: String?,
        update: DesktopModelSelectionUpdate
    ): PendingModelSelection? {
        if (pending == null || !pending.belongsTo(threadId, generation)) return null
        val nextModel = if (update.hasModel) update.model else desktopModel
        val nextEffort = if (update.hasEffort) update.effort else desktopEffort
        // If the desktop moved to a third model, the pending choice is discarded. For example,
        // baseline A, pending B and update C give null.
        if (update.hasModel && nextModel != pending.baselineModel && nextModel != pending.model) return null
        if (pending.effort != null && update.hasEffort && nextEffort != pending.baselineEffort && nextEffort != pending.effort) return null
        // Kept only until the desktop reaches the pending model and, if one was set, the pending
        // effort; once both match, it clears.
        return pending.takeIf { nextModel != pending.model || pending.effort != null && nextEffort != pending.effort }
    }

    fun validatePending(
        pending: PendingModelSelection?,
        models: List<RemoteModel>
    ): PendingModelSelection? {
        if (pending == null) return null
        val model = models.firstOrNull { it.id == pending.model } ?: return null
        val effort = pending.effort
        // A pending effort the chosen model no longer lists invalidates the whole selection.
        if (effort != null && effort !in model.supportedEfforts) return null
        return pending
    }

    /**
     * Clears current only when the submission has the same revision and both still belong to this
     * thread and generation. Otherwise current comes back unchanged.
     */
    fun consumePending(
        current: PendingModelSelection?,
        submitted: PendingModelSelection?,
        threadId: String?,
        generation: Long
    ) = if (
        submitted == null || current == null || current.revision != submitted.revision ||
        !current.belongsTo(threadId, generation) || !submitted.belongsTo(threadId, generation)
    ) current else null

    fun effortLabel(effort: String?) = when (effort) {
        null, "" -> "自动"
        "none" -> "无"
        "minimal" -> "极低"
        "low" -> "低"
        "medium" -> "中"
        "high" -> "高"
        "xhigh" -> "超高"
        "max" -> "最高"
        "ultra" -> "极致"
        else -> effort
    }

    fun effortAtPosition(efforts: List<String>, position: Float): String? {
        if (efforts.isEmpty()) return null
        // roundToInt throws on NaN, so non-finite positions are treated as 0.
        val safePosition = if (position.isFinite()) position else 0f
        // Rounds to the nearest index and clamps it. For example, 2.6 over three efforts rounds to
        // 3 and is clamped to 2.
        val index = safePosition.roundToInt().coerceIn(efforts.indices)
        return efforts[index]
    }
}
