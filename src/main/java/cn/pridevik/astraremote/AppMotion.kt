package cn.pridevik.astraremote

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween as composeTween

// Shared motion duration tokens and animation specs for the remote client.
internal object AppMotion {
    /** Subtle press/selection feedback. */
    const val Quick = 140
    /** Ordinary panel, tab, tool and message transitions. */
    const val Standard = 220
    /** Full page transitions. */
    const val Page = 280

    /**
     * FastOutSlowInEasing accelerates quickly and eases into the end. The default is Standard.
     */
    fun <T> tween(durationMillis: Int = Standard): TweenSpec<T> = composeTween(
        durationMillis = durationMillis,
        easing = FastOutSlowInEasing,
    )

    /**
     * Damping ratio 1 is critically damped, so values settle without overshoot or bounce.
     */
    fun <T> settle(): SpringSpec<T> = spring(
        dampingRatio = 1f,
        stiffness = 500f,
    )
}
