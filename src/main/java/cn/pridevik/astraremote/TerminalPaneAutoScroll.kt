package cn.pridevik.astraremote

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Keeps the terminal pinned to the bottom as output grows while following is on.
 */
private class TerminalPaneAutoScroll(
    private val scope: CoroutineScope,
    private val vertical: ScrollState,
    private val currentMotionEnabled: State<Boolean>,
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val (_, follow, bottom) = value
        // Does nothing when not following or when already at the bottom.
        if (!follow || bottom) return
        // Wait one frame so the new content is laid out before scrolling
        withFrameNanos { }
        // join() makes emit wait for the scroll, so the next value is handled only after it
        // finishes.
        scope.launch { TerminalPaneScrollAnimator(vertical, currentMotionEnabled).invoke(this) }.join()
    }
}
