package cn.pridevik.astraremote

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Double-tap handler that toggles zoom between 1x and 2.5x, keeping one zoom animation at a time
 * in zoomAnimation.
 */
private class ZoomTapHandler(
    private val coroutineScope: CoroutineScope,
    private val zoomAnimation: MutableState<Job?>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val viewport: MutableState<IntSize>,
    private val bitmap: MutableState<Bitmap?>,
) : PointerInputEventHandler {
    /**
     * Any scale above 1.01 counts as zoomed, so a nearly-reset scale still zooms in rather than
     * out.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { tap ->
                zoomAnimation.value?.cancel()
                val from = scale.floatValue
                val fromOffset = offset.value
                val to = if (from > 1.01f) 1f else 2.5f
                val target = if (to == 1f) {
                    // Zooming out to 1x always recentres, since no pan is left at that scale.
                    Offset.Zero
                } else {
                    // Shift so that the tapped point moves towards the viewport centre when zooming in.
                    constrained(
                        bitmap = bitmap,
                        viewport = viewport,
                        offset = (Offset(viewport.value.width / 2f, viewport.value.height / 2f) - tap) * (to - 1f),
                        scale = to,
                    )
                }
                zoomAnimation.value = coroutineScope.launch {
                    // The previous animation was cancelled first, so a fast second double-tap
                    // restarts from the current scale and offset instead of racing.
                    animateZoom(from, to, fromOffset, target, bitmap, viewport, offset, scale)
                }
            },
        )
    }
}
