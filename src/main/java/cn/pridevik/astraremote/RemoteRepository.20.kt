package cn.pridevik.astraremote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RemoteRepository(private val preferences: ConnectionPreferences) {
    /**
     * Main.immediate keeps state updates and the refresh loop on the main thread, and
     * SupervisorJob stops one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val mutableState = MutableStateFlow(
        RemoteState(
            connection = preferences.getProfile("current")
        )
    )

    val state: StateFlow<RemoteState> = mutableState.asStateFlow()

    suspend fun loadOlderHistory() {
        loadHistory(HistoryLoadKind.OLDER)
    }

    suspend fun loadOlderTurnItems(turnId: String) {
        var request: TurnItemsTicket? = null
        // The update lambda may run more than once under contention, so the ticket is captured
        // from the last successful attempt rather than accumulated.
        mutableState.update { current ->
            val window = current.history.beginItems(turnId) ?: return@update current
            request = window.second
            current.copy(history = window.first)
        }
        val itemsRequest = request ?: return
        try {
            val page = TurnItemHistory.parsePage(
                rpc("thread/items/list", TurnItemHistory.params(itemsRequest)),
                itemsRequest
            )
            // The page is applied only if the history still matches this ticket; a thread switch
            // or newer load during the RPC drops the result instead of merging it into the wrong
            // state.
            mutableState.update { current ->
                if (!current.history.matches(itemsRequest)) return@update current
                val history = current.history.completeItems(itemsRequest, page)
                current.copy(
                    items = TurnItemHistory.order(
                        ThreadHistory.merge(
                            page.items, current.items, history.turnIds,
                            history.turnStatuses, current.watch?.canonicalItemKeys.orEmpty()
                        ),
                        history.itemWindows
                    ),
                    history = history
                )
            }
        } catch (error: Exception) {
            var matched = false
            mutableState.update { current ->
                matched = current.history.matches(itemsRequest)
                if (!matched) return@update current
                current.copy(history = current.history.failItems(itemsRequest))
            }
            // Cancellation always propagates; any other failure is rethrown only when this request
            // still owned the item window, so a stale request that was superseded fails silently.
            if (error is CancellationException || matched) throw error
        }
    }

    suspend fun refreshCurrentLatest(expectedThread: String? = null) {
        loadHistory(HistoryLoadKind.LATEST, expectedThread)
    }

    private suspend fun loadHistory(kind: HistoryLoadKind, expectedThread: String? = null) {
        var request: HistoryTicket? = null
        mutableState.update { current ->
            if (expectedThread != null && current.threadId != expectedThread) return@update current
            val idle = if (kind == HistoryLoadKind.LATEST) {
                current.history.requestLatestRefresh()
            } else {
                current.history
            }
            // Even when no load can start, the LATEST refresh request is kept in history so a load
            // already in flight can pick it up afterwards.
            val window = idle.begin(kind) ?: return@update current.copy(history = idle)
            request = window.second
            current.copy(history = window.first)
        }
        val historyRequest = request ?: return
        try {
            try {
                fetchHistoryPage(historyRequest)
            } catch (error: Exception) {
                finishHistoryFailure(historyRequest, error)
            }
        } finally {
            // Runs after both success and failure, so a latest refresh requested while this load
            // was in flight is not lost.
            schedulePendingHistoryRefresh(historyRequest)
        }
    }

    private fun schedulePendingHistoryRefresh(owner: HistoryTicket) {
        // Only the load that owns the history and has a refresh queued starts the follow-up loop;
        // other callers return immediately.
        if (!state.value.history.let { it.owns(owner) && it.pendingLatestRefresh }) return
        scope.launch {
            try {
                // Keeps fetching while new latest refreshes keep being queued, and stops once
                // beginPendingLatestRefresh has nothing left to start or ownership moves
                // elsewhere.
                while (isActive) {
                    var request: HistoryTicket? = null
                    mutableState.update { current ->
                        if (!current.history.owns(owner)) return@update current
                        val window = current.history.beginPendingLatestRefresh()
                            ?: return@update current
                        request = window.second
                        current.copy(history = window.first)
                    }
                    val nextRequest = request ?: return@launch
                    try {
                        fetchHistoryPage(nextRequest)
                    } catch (error: Exception) {
                        finishHistoryFailure(nextRequest, error)
                        // finishHistoryFailure rethrows when the request still matched, and the
                        // outer catch reports it; a stale failure just ends the loop.
                        return@launch
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors are surfaced only while this owner still holds the history, so a
                // superseded loop never reports into a newer thread's state.
                if (state.value.history.owns(owner)) {
                    reportError(error.message ?: "无法刷新任务结果")
                }
            }
        }
    }

    private suspend fun fetchHistoryPage(request: HistoryTicket) {
        // Skips the network call when the ticket was superseded before the fetch started.
        if (!state.value.history.matches(request)) return
        val page = ThreadHistory.parsePage(rpc("thread/turns/list", ThreadHistory.pageParams(request)))
        mutableState.update { current ->
            if (!current.history.matches(request)) return@update current
            val history = current.history.complete(
                request,
                page,
                current.watch?.canonicalTurnIds.orEmpty()
            ).recordActiveTurn(current.turnId)
            current.copy(
                items = ThreadHistory.merge(
                    page.items, current.items, history.turnIds,
                    history.turnStatuses, current.watch?.canonicalItemKeys.orEmpty()
                ).let { TurnItemHistory.order(it, history.itemWindows) },
                history = history
            )
        }
    }

    private fun finishHistoryFailure(request: HistoryTicket, error: Exception) {
        var matched = false
        mutableState.update { current ->
            matched = current.history.matches(request)
            if (!matched) return@update current
            current.copy(history = current.history.fail(request))
        }
        if (error is CancellationException || matched) throw error
    }
}
