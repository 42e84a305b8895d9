/*
 * Packages the list state, scope, flags and callbacks that older-history loading needs into a
 * no-argument function object, so it can be passed wherever a () -> Unit is expected. Calling it
 * hands every stored field unchanged to loadOlderHistory.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * The constructor stores State holders rather than their values.
 */
internal class LoadOlderAction(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val initialized: MutableState<Boolean>,
    private val currentReady: State<Boolean>,
    private val fetching: MutableState<Boolean>,
    private val currentLoading: State<Boolean>,
    private val currentHasMore: State<Boolean>,
    private val followLatest: MutableState<Boolean>,
    private val readingRevision: MutableState<Long>,
    private val latestRequests: Channel<Unit>,
    private val currentLoad: State<suspend () -> Unit>,
    private val currentRows: State<List<ConversationRow>>,
    private val currentError: State<(String) -> Unit>,
) : () -> Unit {
    /**
     * Each call reads whatever those holders contain at that moment.
     */
    override fun invoke() {
        // All work and every decision about whether to load happen inside loadOlderHistory; this
        // class adds no checks of its own.
        loadOlderHistory(
            listState = listState,
            scope = scope,
            initialized = initialized,
            currentReady = currentReady,
            fetching = fetching,
            currentLoading = currentLoading,
            currentHasMore = currentHasMore,
            followLatest = followLatest,
            readingRevision = readingRevision,
            latestRequests = latestRequests,
            currentLoad = currentLoad,
            currentRows = currentRows,
            currentError = currentError,
        )
    }
}
