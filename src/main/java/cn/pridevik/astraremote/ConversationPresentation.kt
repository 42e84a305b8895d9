/*
 * Turns a flat chat item list into display rows. User messages and non-commentary agent messages
 * each become their own row. Other consecutive items of one turn are grouped into an activity row,
 * which may be followed by a row holding that turn's file diffs. A history row goes before the
 * item where a window's gap starts, or at the end if that item never appears.
 */
package cn.pridevik.astraremote

/**
 * Stays expanded until the final answer starts, and always when cancelled. For example, (true,
 * false, null, false) gives collapsed.
 */
fun activityExpanded(finalStarted: Boolean, cancelled: Boolean, userChoice: Boolean?, toolWasExpanded: Boolean = false) =
    if (finalStarted && !cancelled) userChoice ?: toolWasExpanded else true

fun conversationRows(items: List<ChatItem>, activeTurnId: String? = null, itemWindows: Map<String, TurnItemsWindow> = emptyMap()): List<ConversationRow> {
    // The active turn is never marked stopped.
    val rows = mutableListOf<ConversationRow>(); val run = mutableListOf<ChatItem>(); val stopped = items.filter { it.turnId != activeTurnId && it.turnStatus in setOf("interrupted", "cancelled") }.map { it.turnId }.toSet()
    val final = items.filter { it.kind == "agentMessage" && it.phase == "final_answer" && (it.text.isNotBlank() || it.status == "completed") }.map { it.turnId }.toSet(); val files = mutableSetOf<String>()
    fun key(it: ChatItem) = Pair(it.turnId, it.id)
    val historyBeforeTurns = LinkedHashSet<String>()
    val uniqueItems = items.distinctBy(::key) // 按 (turnId, id) 去重，保留首次出现的项。
    fun flush() {
        if (run.isEmpty()) return
        // Changes come from all items of the turn, not just this run.
        val turn = run.first().turnId; rows += ConversationRow.Activity(turn, run.toList(), turn in final, turn in stopped); val changes = items.filter { it.turnId == turn && it.kind == "fileChange" }
        // files.add runs first, so a turn is marked on its first flush even when it doesn't
        // qualify. Later runs of that turn then add no Files row.
        if (files.add(turn) && (turn in final || changes.any { it.turnStatus == "completed" })) {
            // A later change overwrites an earlier diff for the same path, and a missing diff
            // becomes "".
            val diffs = LinkedHashMap<String, String>(); changes.forEach { change -> change.paths.forEach { path -> diffs[path] = change.diffs[path] ?: "" } }
            if (diffs.isNotEmpty()) rows += ConversationRow.Files(turn, diffs)
        }
        run.clear()
    }
    uniqueItems.forEach { item ->
        val window = itemWindows[item.turnId]; if (window != null && window.hasMore && item.id == window.gapBeforeItemId) { flush(); historyBeforeTurns += item.turnId; rows += ConversationRow.ItemHistory(item.turnId, window) } // 历史行插在可见断层之前。
        // Commentary agent messages fall through into the activity run.
        if (item.kind in setOf("userMessage", "agentMessage") && (item.kind != "agentMessage" || item.phase != "commentary")) { flush(); rows += ConversationRow.Message(item); return@forEach }
        if (run.isNotEmpty() && run.first().turnId != item.turnId) flush(); run += item
    }
    flush(); itemWindows.filter { (turn, window) -> window.hasMore && turn !in historyBeforeTurns }.forEach { (turn, window) -> rows += ConversationRow.ItemHistory(turn, window) } // 未找到断层位置的历史窗口追加在末尾。
    return rows
}
