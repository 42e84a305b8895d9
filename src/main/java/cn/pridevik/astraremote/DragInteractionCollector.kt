/*
 * Turns drag interactions from a list into shared gesture state. A drag start marks dragging and
 * opens a new reading revision, while a stop or cancel clears dragging and, when following the
 * latest rows, queues a request on the shared channel.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class DragInteractionCollector(
    private val latestRequests: Channel<Unit>,
    private val olderRequestedInGesture: MutableState<Boolean>,
    private val dragging: MutableState<Boolean>,
    private val readingRevision: MutableState<Long>,
    private val followLatest: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Interactions other than these three kinds match no branch and change nothing.
        when (value) {
            is DragInteraction.Start -> {
                // A new gesture may request older rows again and starts a new reading revision
                olderRequestedInGesture.value = false
                dragging.value = true
                // Each drag start raises the revision by exactly one, for example from 4 to 5.
                readingRevision.value += 1
            }

            is DragInteraction.Stop,
            is DragInteraction.Cancel -> {
                dragging.value = false
                // trySend does not suspend and its result is ignored, so emit never waits on the
                // receiver.
                if (followLatest.value) latestRequests.trySend(Unit)
            }
        }
    }
}
