/*
 * Decides whether background listening should run and picks one status title from the remote
 * state.
 */
package cn.pridevik.astraremote

object BackgroundSyncStatus {
    /**
     * Listening stays off while the UI is visible, even when it is enabled and linked.
     */
    fun shouldListen(enabled: Boolean, linked: Boolean, visible: Boolean) = enabled && linked && !visible

    /**
     * Checks run in priority order; approvals whose ids appear in respondingApprovalIds are
     * skipped and do not produce a waiting title.
     */
    fun title(state: RemoteState): String {
        if (!state.connected) return "正在连接电脑"
        if (!state.desktopOnline) return "等待电脑连接"
        // Questions are tested before other approvals, so a pending question outranks a pending
        // approval.
        if (state.approvals.any { it.id.toString() !in state.respondingApprovalIds && UserQuestions.isQuestion(it.method) }) {
            return "电脑等待你的回答"
        }
        if (state.approvals.any { it.id.toString() !in state.respondingApprovalIds }) return "电脑等待你的批准"
        if (state.running) return "电脑任务进行中"
        return if (state.historyLoading || state.watch?.pending == true) {
            "正在同步会话"
        } else {
            "后台监听电脑"
        }
    }

}
