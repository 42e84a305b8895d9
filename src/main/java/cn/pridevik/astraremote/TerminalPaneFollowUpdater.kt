package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Restores follow when scrolling, not dragging, brings the view back near the bottom.
 */
private class TerminalPaneFollowUpdater(
    private val dragging: MutableState<Boolean>,
    private val follow: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val (active, currentValue, maxValue) = value
        // Re-enable following once the view is back within a few pixels of the bottom
        if (!terminalDragging(dragging) && !terminalFollow(follow) && active && maxValue - currentValue < 12) {
            setTerminalFollow(follow, true)
        }
    }
}
