/*
 * Holds shared animation timings and decides, per composition, whether motion should play. Motion
 * is on only while the host lifecycle is at least RESUMED and either an explicit
 * LocalAppMotionOverride or, without one, the system animator duration scale allows it.
 * ProvideAppMotion computes that flag once for a subtree; appMotionEnabled reads it and computes
 * it in place when no provider is present. The composables below draw durations and easing from
 * AppMotion, and rememberMotionSheetDismissal uses the flag to choose between an animated hide and
 * dismissing at once.
 */
package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch
import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween as composeTween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

// Shared motion duration tokens and animation specs for the remote client.
internal object AppMotion {
    /** Subtle press/selection feedback. */
    const val Quick = 140
    /** Ordinary panel, tab, tool and message transitions. */
    const val Standard = 220
    /** Full page transitions. */
    const val Page = 280

    /**
     * FastOutSlowIn tween defaulting to Standard (220 ms); callers pass Quick or Page for other
     * lengths.
     */
    fun <T> tween(durationMillis: Int = Standard): TweenSpec<T> = composeTween(
        durationMillis = durationMillis,
        easing = FastOutSlowInEasing,
    )

    /**
     * Damping ratio 1 is critical damping, so values settle without overshoot; stiffness 500 sets
     * how fast.
     */
    fun <T> settle(): SpringSpec<T> = spring(
        dampingRatio = 1f,
        stiffness = 500f,
    )
}

/**
 * Null follows the system setting; true or false forces motion, except that true cannot enable it
 * while the lifecycle is not resumed.
 */
val LocalAppMotionOverride = staticCompositionLocalOf<Boolean?> { null }
/**
 * Set only by ProvideAppMotion; null outside a provider.
 */
private val LocalAppMotionEnabled = staticCompositionLocalOf<Boolean?> { null }

@Composable
fun ProvideAppMotion(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalAppMotionEnabled provides rememberSystemAppMotionEnabled(),
        content = content
    )
}

@Composable
fun appMotionEnabled(): Boolean {
    // Without a provider, this call site computes the flag itself and registers its own observers.
    val injected = LocalAppMotionEnabled.current ?: rememberSystemAppMotionEnabled()
    // The override is applied again because a nested false can sit below a provider that computed
    // true; a nested true cannot enable motion the provider computed as off.
    return injected && LocalAppMotionOverride.current != false
}

@Composable
private fun rememberSystemAppMotionEnabled(): Boolean {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collected as state so leaving and re-entering RESUMED recomposes and toggles motion.
    val isResumed = lifecycleOwner.lifecycle
        .currentStateFlow
        .collectAsState()
    val motionOverride = LocalAppMotionOverride.current
    // An explicit override takes the place of the system animator setting.
    if (motionOverride != null) {
        // With an override, the settings read and observers below are skipped.
        return motionOverride && isResumed.value.isAtLeast(Lifecycle.State.RESUMED)
    }

    val context = LocalContext.current
    val resolver = context.contentResolver
    // Keyed on the resolver, so a different resolver starts from a fresh read.
    val durationScale = remember(resolver) {
        mutableFloatStateOf(readScale(resolver))
    }
    DisposableEffect(resolver, lifecycleOwner) {
        // A main-looper Handler delivers onChange on the main thread, where the state is written.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                durationScale.floatValue = readScale(resolver)
            }
        }
        val uri = Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        // A failed registration is tolerated; the flag keeps onDispose from unregistering an
        // observer that was never registered.
        val registered = runCatching {
            resolver.registerContentObserver(uri, false, observer)
        }.isSuccess

        // Rereading on every ON_RESUME keeps the scale current even when the content observer
        // could not be registered.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                durationScale.floatValue = readScale(resolver)
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            if (registered) {
                resolver.unregisterContentObserver(observer)
            }
        }
    }
    // A scale of 0 disables motion; any positive scale enables it, whatever its size.
    return durationScale.floatValue > 0f && isResumed.value.isAtLeast(Lifecycle.State.RESUMED)
}

/**
 * A missing setting defaults to 1 and any exception also yields 1, so a failed read leaves motion
 * on.
 */
private fun readScale(resolver: ContentResolver): Float {
    return runCatching {
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }.getOrDefault(1f)
}

/**
 * While [enabled] is false, every pointer event is swallowed, so content that is animating away
 * cannot be tapped.
 */
fun Modifier.motionInputEnabled(enabled: Boolean): Modifier =
    if (enabled) this else pointerInput(Unit, DisclosureInputHandler)

/**
 * Hides the sheet (animated when motion is on), then calls [onDismiss] and the caller's own
 * afterHide; [MotionSheetDismissal.closing] is true from the request until the sheet is gone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberMotionSheetDismissal(sheetState: SheetState, onDismiss: () -> Unit): MotionSheetDismissal {
    val scope = rememberCoroutineScope()
    val motionEnabled = appMotionEnabled()
    // The coroutine calls the newest onDismiss even if the caller passed a new lambda after the
    // request started.
    val latestDismiss by rememberUpdatedState(onDismiss)
    var closing by remember { mutableStateOf(false) }
    return MotionSheetDismissal(closing) { afterHide ->
        if (!closing) {
            closing = true
            scope.launch {
                // finally runs the callbacks even if hide() throws or is cancelled; with motion
                // off, hide is skipped and the callbacks run at once.
                try {
                    if (motionEnabled) sheetState.hide()
                } finally {
                    latestDismiss()
                    afterHide?.invoke()
                }
            }
        }
    }
}

/** Page-to-page cross-fade over [AppMotion.Page]. */
@Composable
fun AppPageTransition(
    targetState: String,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedContentScope.(String) -> Unit,
) {
    // The incoming page fades in over 280 ms while the outgoing one fades out over 140 ms, so the
    // old page is gone halfway through.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = { fadeIn(AppMotion.tween(AppMotion.Page)) togetherWith fadeOut(AppMotion.tween(AppMotion.Quick)) },
        label = "page",
        content = content,
    )
}

/** Content that unfolds below its header while [expanded]. */
@Composable
fun DisclosureContent(expanded: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // On exit the content fades over Quick while its height shrinks over Standard, so it vanishes
    // before the space finishes collapsing.
    AnimatedVisibility(
        visible = expanded,
        enter = fadeIn(AppMotion.tween()) + expandVertically(AppMotion.tween()),
        exit = fadeOut(AppMotion.tween(AppMotion.Quick)) + shrinkVertically(AppMotion.tween()),
    ) {
        Column(content = content)
    }
}

/** A chevron that turns down while [expanded]. */
@Composable
fun DisclosureArrow(expanded: Boolean, contentDescription: String, modifier: Modifier = Modifier) {
    // Turns the arrow 0 to 90 degrees over Quick when expanded changes.
    val rotation by animateFloatAsState(if (expanded) 90f else 0f, AppMotion.tween(AppMotion.Quick), label = "disclosure")
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription, modifier.rotate(rotation))
}
