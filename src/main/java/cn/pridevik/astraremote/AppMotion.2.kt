package cn.pridevik.astraremote

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Null means no override; false turns motion off even when the system scale allows it, and true
 * replaces the system setting.
 */
val LocalAppMotionOverride = staticCompositionLocalOf<Boolean?> { null }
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
    // Outside ProvideAppMotion this falls back to reading the system setting here, so callers work
    // without the provider.
    val injected = LocalAppMotionEnabled.current ?: rememberSystemAppMotionEnabled()
    return injected && LocalAppMotionOverride.current != false
}

@Composable
private fun rememberSystemAppMotionEnabled(): Boolean {
    val lifecycleOwner = LocalLifecycleOwner.current
    val isResumed = lifecycleOwner.lifecycle
        .currentStateFlow
        .collectAsState()
    val dtoOverride = LocalAppMotionOverride.current
    // An explicit override takes the place of the system animator setting.
    if (dtoOverride != null) {
        // Motion still stops whenever the lifecycle is below RESUMED, even when forced on.
        return dtoOverride && isResumed.value.isAtLeast(Lifecycle.State.RESUMED)
    }

    val context = LocalContext.current
    val resolver = context.contentResolver
    val durationScale = remember(resolver) {
        // The value is read once per resolver, then kept current by the observers below.
        mutableFloatStateOf(readScale(resolver))
    }
    DisposableEffect(resolver, lifecycleOwner) {
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                durationScale.floatValue = readScale(resolver)
            }
        }
        val uri = Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        // Registration failure is tolerated; only a successful registration is undone on dispose.
        val registered = runCatching {
            resolver.registerContentObserver(uri, false, observer)
        }.isSuccess

        // Settings changed while paused may not be delivered, so the scale is read again on every
        // resume.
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
    // A scale of 0 means animations are turned off in system settings.
    return durationScale.floatValue > 0f && isResumed.value.isAtLeast(Lifecycle.State.RESUMED)
}

private fun readScale(resolver: ContentResolver): Float {
    return runCatching {
        // The default 1 applies when the setting is absent, and any read failure also counts as
        // motion enabled.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }.getOrDefault(1f)
}
