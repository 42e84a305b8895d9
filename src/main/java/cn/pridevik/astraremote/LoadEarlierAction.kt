/*
 * Click action that leaves follow-latest mode and launches a load of earlier items for a history
 * row's turn, reporting failures through onError.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadEarlierAction(
    private val scope: CoroutineScope,
    private val readingRevision: MutableState<Long>,
    private val followLatest: MutableState<Boolean>,
    private val onLoadTurnItems: suspend (String) -> Unit,
    private val row: ConversationRow,
    private val onError: (String) -> Unit,
) : () -> Unit by {
    // Switch to reading older history instead of following the newest entries
    readingRevision.value = readingRevision.value + 1L
    followLatest.value = false
    scope.launch {
        try {
            // A row that is not ItemHistory fails this cast, and the generic catch below reports
            // it.
            onLoadTurnItems((row as ConversationRow.ItemHistory).turnId)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it is not shown as an error.
            throw cancelled
        } catch (error: Exception) {
            // An exception without a message falls back to a fixed text.
            onError(error.message ?: "无法加载更早的工作记录")
        }
    }
}
