/*
 * A pointer handler that opens an event scope and consumes every pointer change in the initial
 * pass, without ever returning.
 */
package cn.pridevik.astraremote

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object DisclosureInputHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            consumeAllPointerEvents()
        }
    }
}
