package cn.pridevik.astraremote

/**
 * Fast-mode policy: when it can be toggled, which desktop reading wins, and when a pending
 * change counts as confirmed.
 */
object FastMode {
    /** Desktop error codes that mean the change was refused before it could take effect. */
    val DEFINITE_REJECTIONS = setOf(
        "THREAD_SETTINGS_STALE",
        "THREAD_SETTINGS_UNAVAILABLE",
        "THREAD_SETTINGS_UNSUPPORTED",
        "THREAD_SETTINGS_READ_ONLY",
        "THREAD_SETTINGS_INVALID",
    )

    /** Why fast mode cannot be changed now, or null when it can. */
    fun unavailableHint(state: RemoteState): String? = when {
        // The checks run in order and the first that applies gives the hint.
        state.threadId == null -> "请先打开会话"
        "fast-mode" !in state.capabilities -> "电脑版本不支持倍速设置"
        !state.canControl -> state.controlHint.ifBlank { "会话暂不可用" }
        state.fastMode.enabled == null -> "正在同步倍速设置"
        state.fastMode.available == false -> state.fastMode.unavailableReason ?: "当前模型不支持倍速"
        else -> null
    }

    /**
     * A reading from a new connection replaces the old one; within one connection an older
     * revision is ignored, and [DesktopFastMode.settingRevision] moves only when the values change.
     */
    fun accept(current: DesktopFastMode, update: DesktopFastMode): DesktopFastMode = when {
        // A new connection's reading wins even with a lower revision.
        update.connectionEpoch != current.connectionEpoch -> update
        update.revision < current.revision -> current
        // Same values at a newer revision keep the current reading with the new revision. For
        // example, revision 5 followed by revision 7 with equal values gives the current values at
        // 7.
        sameCanonicalValues(current, update) -> current.copy(revision = update.revision)
        else -> update
    }

    fun sameCanonicalValues(a: DesktopFastMode, b: DesktopFastMode): Boolean =
        a.enabled == b.enabled && a.available == b.available && a.serviceTier == b.serviceTier

    /** The state shows the requested value, on the request's connection, newer than its baseline. */
    fun confirmed(pending: PendingFastModeUpdate, state: RemoteState, transportGeneration: Long): Boolean =
        pending.belongsTo(state.threadId, state.historyGeneration, state.fastMode.connectionEpoch, transportGeneration) &&
            state.fastMode.enabled == pending.enabled &&
            state.fastMode.revision > pending.baselineSettingsRevision

    /** The desktop acknowledged the request at a revision that the reading has now reached. */
    fun desktopOverrideConfirmed(pending: PendingFastModeUpdate, mode: DesktopFastMode): Boolean =
        pending.acknowledgedRevision?.let { mode.connectionEpoch == pending.connectionEpoch && mode.revision >= it } == true
}

/** Thrown when a fast-mode change may have taken effect; the watch recovery settles it. */
class FastModeUncertainException : Exception()
