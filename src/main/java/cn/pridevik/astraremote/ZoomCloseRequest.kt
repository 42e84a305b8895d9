package cn.pridevik.astraremote

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Close callback that hands presence and zoomAnimation to requestClose.
 */
private class ZoomCloseRequest(
    private val presence: MutableTransitionState<Boolean>,
    private val zoomAnimation: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        requestClose(presence, zoomAnimation)
    }
}
