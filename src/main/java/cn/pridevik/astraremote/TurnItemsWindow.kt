package cn.pridevik.astraremote

/**
 * The paged work items of one turn. [orderedItemIds] is the display order; items older than the
 * first of [headItemIds] are still on the desktop while [olderCursor] is set.
 */
data class TurnItemsWindow(
    val olderCursor: String? = null,
    val headItemIds: List<String> = emptyList(),
    val orderedItemIds: List<String> = emptyList(),
    val loading: Boolean = false,
) {
    val hasMore: Boolean
        get() = olderCursor != null

    /** The item before which the older, not yet loaded items belong. */
    val gapBeforeItemId: String?
        get() = headItemIds.firstOrNull() ?: orderedItemIds.firstOrNull()

    /**
     * A newer reading of the same turn: older items already loaded here stay in front of it, with
     * this window's cursor; a turn that now comes whole replaces everything.
     */
    fun reconcile(incoming: TurnItemsWindow): TurnItemsWindow {
        if (incoming.olderCursor == null) return incoming
        val older = orderedItemIds.takeWhile { it !in incoming.orderedItemIds }
        if (older.isEmpty()) return incoming
        return copy(
            headItemIds = older + incoming.headItemIds,
            orderedItemIds = (older + incoming.orderedItemIds).distinct(),
        )
    }

    /** One older page arrived (oldest first): it goes in front, and its cursor is the next. */
    fun complete(page: TurnItemsPage): TurnItemsWindow {
        val ids = page.items.map { it.id }
        return TurnItemsWindow(
            olderCursor = page.nextCursor,
            headItemIds = (ids + headItemIds).distinct(),
            orderedItemIds = (ids + orderedItemIds).distinct(),
            loading = false,
        )
    }
}
