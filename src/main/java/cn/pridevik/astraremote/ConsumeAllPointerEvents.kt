package cn.pridevik.astraremote

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Swallows every pointer event in the initial pass so nothing below receives it.
internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    // Never returns on its own; it ends only when the surrounding pointer-input coroutine is
    // cancelled.
    while (true) {
        // The initial pass runs parent to child, so consuming here is seen before children handle
        // the event.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        for (input in event.changes) {
            input.consume()
        }
    }
}
