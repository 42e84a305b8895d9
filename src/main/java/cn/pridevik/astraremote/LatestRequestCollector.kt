/*
 * Posts a request for the latest rows on the shared channel when a positive value arrives and
 * every gate in the state allows it; otherwise the value is dropped.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class LatestRequestCollector(
    private val latestRequests: Channel<Unit>,
    private val initialized: MutableState<Boolean>,
    private val followLatest: MutableState<Boolean>,
    private val currentLoading: State<Boolean>,
    private val fetching: MutableState<Boolean>,
) : FlowCollector<Long> {
    /**
     * The value must be above zero, so 0 or any negative value never triggers a request; all state
     * is read at the moment of emission.
     */
    override suspend fun emit(value: Long) {
        // Only ask for the latest rows when following the end and nothing is loading
        if (
            value > 0L &&
            initialized.value &&
            followLatest.value &&
            !currentLoading.value &&
            !fetching.value
        ) {
            // Sent without suspending, and a failed send is not retried.
            latestRequests.trySend(Unit)
        }
    }
}
