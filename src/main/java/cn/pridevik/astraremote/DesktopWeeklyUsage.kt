package cn.pridevik.astraremote

/** 桌面端每周用量；窗口时长默认一周（分钟）。 */
data class DesktopWeeklyUsage(
    val remainingPercent: Double,
    val usedPercent: Double? = null,
    val windowDurationMins: Int = 60 * 24 * 7,
    val resetsAt: Long? = null,
)
