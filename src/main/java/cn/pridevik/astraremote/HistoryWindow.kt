/*
 * Immutable paging state for one thread's turn history, where every transition returns a new
 * window. A load starts with select, begin or beginPendingLatestRefresh, which hand out a ticket
 * stamped with the thread id and generation. The caller passes that ticket back to complete or
 * fail. Results whose ticket no longer matches are ignored, so switching or clearing the thread
 * drops stale responses. Statuses from pages, live events and canonical turns are merged so that
 * an inProgress value does not replace a terminal one. Per-turn item windows follow the same
 * ticket pattern through beginItems, completeItems and failItems.
 */
package cn.pridevik.astraremote

data class HistoryWindow(
    val threadId: String? = null,
    val generation: Long = 0,
    val loading: Boolean = false,
    val cursor: String? = null,
    val initialReady: Boolean = false,
    val turnIds: List<String> = emptyList(),
    val turnStatuses: Map<String, String> = emptyMap(),
    val liveTurnStatuses: Map<String, String> = emptyMap(),
    val pendingLatestRefresh: Boolean = false,
    val itemWindows: Map<String, TurnItemsWindow> = emptyMap(),
) {
    val hasMore: Boolean
        get() = initialReady && cursor != null

    fun select(id: String): Pair<HistoryWindow, HistoryTicket> {
        // Bumping the generation invalidates tickets from before, even when the same id is
        // selected again; every other field resets.
        val state = HistoryWindow(threadId = id, generation = generation + 1, loading = true)
        return state to HistoryTicket(id, state.generation, HistoryLoadKind.INITIAL, null)
    }

    /**
     * The generation also advances here, so in-flight tickets stop matching.
     */
    fun clear(): HistoryWindow = HistoryWindow(generation = generation + 1)

    fun requestLatestRefresh(): HistoryWindow {
        // The flag is not set without a thread, since begin returns null when threadId is null.
        if (threadId == null) return this
        return copy(pendingLatestRefresh = true)
    }

    fun begin(kind: HistoryLoadKind): Pair<HistoryWindow, HistoryTicket>? {
        val id = threadId ?: return null
        // Only one history load runs at a time; a pending flag stays set until
        // beginPendingLatestRefresh can start it.
        if (loading) return null
        if (kind == HistoryLoadKind.INITIAL) return null
        if (kind == HistoryLoadKind.OLDER && !hasMore) return null
        // A latest refresh before the first page has loaded becomes an initial load.
        val actualKind = if (kind == HistoryLoadKind.LATEST && !initialReady) HistoryLoadKind.INITIAL else kind
        val state = copy(
            loading = true,
            pendingLatestRefresh = if (kind == HistoryLoadKind.LATEST) false else pendingLatestRefresh,
        )
        return state to HistoryTicket(
            threadId = id,
            generation = generation,
            kind = actualKind,
            cursor = if (kind == HistoryLoadKind.OLDER) cursor else null,
        )
    }

    fun beginPendingLatestRefresh(): Pair<HistoryWindow, HistoryTicket>? {
        return if (pendingLatestRefresh) begin(HistoryLoadKind.LATEST) else null
    }

    fun owns(ticket: HistoryTicket): Boolean {
        return threadId == ticket.threadId && generation == ticket.generation
    }

    /**
     * Requiring loading makes a second complete or fail with the same ticket a no-op.
     */
    fun matches(ticket: HistoryTicket): Boolean = owns(ticket) && loading

    fun fail(ticket: HistoryTicket): HistoryWindow {
        return if (matches(ticket)) copy(loading = false) else this
    }

    fun complete(
        ticket: HistoryTicket,
        page: HistoryPage,
        canonicalTurnIds: Set<String> = emptySet(),
    ): HistoryWindow {
        if (!matches(ticket)) return this
        // Rejects an older page that returns its own request cursor, which would leave hasMore
        // pointing at the same page.
        require(ticket.kind != HistoryLoadKind.OLDER || page.nextCursor == null || page.nextCursor != ticket.cursor) {
            "历史游标重复，请重新打开会话"
        }
        val mergedTurnIds = when (ticket.kind) {
            HistoryLoadKind.INITIAL,
            HistoryLoadKind.OLDER,
            -> page.turnIds + turnIds
            HistoryLoadKind.LATEST -> turnIds + page.turnIds
        }.distinct()
        val mergedStatuses = (turnStatuses + page.turnStatuses).toMutableMap()
        // A terminal status known locally is not overwritten by an in-progress one from the page.
        for ((id, historyStatus) in turnStatuses) {
            if (historyStatus in TERMINAL_TURN_STATUSES && mergedStatuses[id] == "inProgress") {
                mergedStatuses[id] = historyStatus
            }
        }
        // Live statuses win, except an in-progress one cannot reopen a finished turn.
        liveTurnStatuses.forEach { (id, status) ->
            if (status != "inProgress" || mergedStatuses[id] !in TERMINAL_TURN_STATUSES) {
                mergedStatuses[id] = status
            }
        }
        // For canonical ids, the local status beats both page and live values.
        canonicalTurnIds.forEach { id ->
            turnStatuses[id]?.let { mergedStatuses[id] = it }
        }
        return copy(
            loading = false,
            cursor = if (ticket.kind == HistoryLoadKind.LATEST) cursor else page.nextCursor,
            initialReady = true,
            turnIds = mergedTurnIds,
            turnStatuses = mergedStatuses,
            itemWindows = reconcileItemWindows(page.itemWindows),
        )
    }

    fun recordTurn(id: String, status: String, authoritative: Boolean = false): HistoryWindow {
        if (id.isBlank()) return this
        // A non-authoritative inProgress keeps an existing terminal status; recordActiveTurn
        // passes authoritative so it can reopen.
        val effectiveStatus = if (!authoritative && status == "inProgress" && turnStatuses[id] in TERMINAL_TURN_STATUSES) {
            turnStatuses.getValue(id)
        } else {
            status
        }
        return copy(
            turnIds = (turnIds + id).distinct(),
            turnStatuses = turnStatuses + (id to effectiveStatus),
            liveTurnStatuses = liveTurnStatuses + (id to effectiveStatus),
        )
    }

    fun recordActiveTurn(id: String?): HistoryWindow {
        return if (id.isNullOrBlank()) this else recordTurn(id, "inProgress", authoritative = true)
    }

    fun reconcileWatch(page: HistoryPage): HistoryWindow {
        val mergedStatuses = turnStatuses + page.turnStatuses
        return copy(
            loading = if (initialReady) loading else false,
            cursor = if (initialReady) cursor else page.nextCursor,
            initialReady = true,
            turnIds = (turnIds + page.turnIds).distinct(),
            turnStatuses = mergedStatuses,
            liveTurnStatuses = liveTurnStatuses.filterKeys { it !in page.turnStatuses },
            itemWindows = reconcileItemWindows(page.itemWindows),
        )
    }

    private fun reconcileItemWindows(incoming: Map<String, TurnItemsWindow>): Map<String, TurnItemsWindow> {
        val reconciled = incoming.mapValues { (turnId, incomingWindow) ->
            itemWindows[turnId]?.reconcile(incomingWindow) ?: incomingWindow
        }
        // Local windows for turns absent from the page are kept.
        return itemWindows + reconciled
    }

    fun beginItems(turnId: String): Pair<HistoryWindow, TurnItemsTicket>? {
        val id = threadId ?: return null
        // Item paging needs an existing window with an older cursor and no load in progress.
        val current = itemWindows[turnId] ?: return null
        val cursor = current.olderCursor ?: return null
        if (current.loading) return null
        return copy(itemWindows = itemWindows + (turnId to current.copy(loading = true))) to
            TurnItemsTicket(id, generation, turnId, cursor)
    }

    fun matches(ticket: TurnItemsTicket): Boolean {
        return threadId == ticket.threadId &&
            generation == ticket.generation &&
            itemWindows[ticket.turnId]?.let { it.loading && it.olderCursor == ticket.cursor } == true
    }

    fun failItems(ticket: TurnItemsTicket): HistoryWindow {
        if (!matches(ticket)) return this
        // getValue cannot throw here because matches already found the window.
        return copy(itemWindows = itemWindows + (ticket.turnId to itemWindows.getValue(ticket.turnId).copy(loading = false)))
    }

    fun completeItems(ticket: TurnItemsTicket, page: TurnItemsPage): HistoryWindow {
        if (!matches(ticket)) return this
        return copy(itemWindows = itemWindows + (ticket.turnId to itemWindows.getValue(ticket.turnId).complete(page)))
    }

    fun recordItem(turnId: String, itemId: String): HistoryWindow {
        if (turnId.isBlank() || itemId.isBlank()) return this
        val current = itemWindows[turnId] ?: TurnItemsWindow()
        // Duplicate item ids are ignored; new ones are appended, and an unseen turn gets a fresh
        // window.
        if (itemId in current.orderedItemIds) return this
        return copy(itemWindows = itemWindows + (turnId to current.copy(orderedItemIds = current.orderedItemIds + itemId)))
    }
}
