package cn.pridevik.astraremote

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the terminal to its current bottom, animated only when motion is enabled.
 */
private class TerminalPaneScrollAnimator(
    private val vertical: ScrollState,
    private val currentMotionEnabled: State<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (terminalMotionEnabled(currentMotionEnabled)) {
            // maxValue is read at call time, so output that arrives during the 140 ms tween is not
            // included.
            vertical.animateScrollTo(vertical.maxValue, AppMotion.tween(140))
        } else {
            vertical.scrollTo(vertical.maxValue)
        }
    }
}
