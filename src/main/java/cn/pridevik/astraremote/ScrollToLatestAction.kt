/*
 * Wraps scrollToLatest as a suspend operator, so an instance is called like a suspend function
 * from inside a coroutine. Each call always asks to re-enter the latest position, and manualJump
 * is fixed when the action is built.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ScrollToLatestAction(
    private val manualJump: Boolean,
    private val listState: LazyListState,
    private val currentRows: State<List<ConversationRow>>,
    private val readingRevision: MutableState<Long>,
    private val currentMotionEnabled: State<Boolean>,
    private val dragging: MutableState<Boolean>,
    private val followLatest: MutableState<Boolean>,
) {
    /**
     * reenterLatest is hard-coded to true here, while the other arguments come from the stored
     * fields.
     */
    suspend operator fun invoke() = scrollToLatest(
        listState = listState,
        currentRows = currentRows,
        readingRevision = readingRevision,
        currentMotionEnabled = currentMotionEnabled,
        dragging = dragging,
        followLatest = followLatest,
        reenterLatest = true,
        manualJump = manualJump,
    )
}
