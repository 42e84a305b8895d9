/*
 * Merges chat items keyed by stableKey, replacing existing entries or adding new ones, then orders
 * them by turn.
 */
package cn.pridevik.astraremote

/** 按 stableKey 合并聊天条目。 */
object CanonicalItems {
    /**
     * Replaces the item in place and keeps its position; an unknown key is appended at the end.
     */
    fun upsert(current: List<ChatItem>, item: ChatItem): List<ChatItem> =
        if (current.any { it.stableKey == item.stableKey }) {
            current.map { existing -> if (existing.stableKey == item.stableKey) item else existing }
        } else {
            current + item
        }

    /** 合并当前条目与新页，按 turnOrder 排序并套用最新状态。 */
    fun snapshot(
        page: List<ChatItem>,
        current: List<ChatItem>,
        turnOrder: List<String>,
        statuses: Map<String, String>,
    ): List<ChatItem> {
        // Items from page overwrite current items with the same key, but each key keeps the
        // position where it was first inserted.
        val byId = LinkedHashMap<String, ChatItem>()
        current.forEach { byId[it.stableKey] = it }
        page.forEach { byId[it.stableKey] = it }
        val order = turnOrder.withIndex().associate { it.value to it.index }
        // Turns missing from turnOrder sort last, and the stable sort keeps map order among them;
        // with order [a,b], items b,c,a become a,b,c.
        return byId.values
            .sortedBy { order[it.turnId] ?: Int.MAX_VALUE }
            .map { it.copy(turnStatus = statuses[it.turnId] ?: it.turnStatus) }
    }
}
