/*
 * Turns snapshot flags of the background loop into a restart decision and an optional status
 * title.
 */
package cn.pridevik.astraremote

data class BackgroundRuntimeHealth(
    val loopActive: Boolean, val lastProgressAt: Long,
    val lastPollAt: Long, val metadataReady: Boolean, val hasNotificationInterests: Boolean,
    val networkAvailable: Boolean = true,
    val idleRestricted: Boolean = false,
) {
    /**
     * A lastProgressAt of 0 counts as no progress yet, not as stale; for example now 200000 and
     * lastProgressAt 100000 differ by 100000, above 90000, so a restart is needed.
     */
    fun needsRestart(now: Long): Boolean =
        !loopActive || lastProgressAt > 0L && now - lastProgressAt > 90_000L

    /**
     * The first matching case wins, so idle restriction outranks everything; null means no status
     * to show.
     */
    fun title(now: Long): String? = when {
        idleRestricted -> "系统省电限制后台连接"
        !networkAvailable -> "等待网络连接"
        needsRestart(now) -> "正在恢复后台连接"
        // 首轮轮询结果到达前或轮询超时时显示“连接”。
        lastPollAt == 0L || now - lastPollAt > 75_000L -> "正在连接电脑"
        hasNotificationInterests && !metadataReady -> "正在恢复任务提醒"
        else -> null
    }
}
