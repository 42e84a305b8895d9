package cn.pridevik.astraremote

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns drag gestures on the terminal into the dragging and follow flags.
 */
private class TerminalPaneDragListener(
    private val vertical: ScrollState,
    private val dragging: MutableState<Boolean>,
    private val follow: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is DragInteraction.Start -> {
                setTerminalDragging(dragging, true)
                // Any manual drag stops auto-follow so new output does not pull the view away.
                setTerminalFollow(follow, false)
            }

            is DragInteraction.Stop, is DragInteraction.Cancel -> {
                setTerminalDragging(dragging, false)
                // Resume following only if the drag ended near the bottom
                setTerminalFollow(follow, vertical.maxValue - vertical.value < 12)
            }
        }
    }
}
