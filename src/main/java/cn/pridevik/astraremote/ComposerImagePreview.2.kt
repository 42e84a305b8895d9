package cn.pridevik.astraremote

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.lerp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.DataInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

@Composable
internal fun ComposerImagePreview(
    image: ComposerImage,
    onClose: () -> Unit
) {
    // All preview state is keyed on image.id, so another image starts unzoomed, centered and
    // decoding afresh.
    val bitmap = remember(image.id) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(image.id) { mutableStateOf(false) }
    val released = remember(image.id) { mutableStateOf(false) }
    val scale = remember(image.id) { mutableFloatStateOf(1f) }
    val offset = remember(image.id) { mutableStateOf(Offset.Zero) }
    val viewportSize = remember(image.id) { mutableStateOf(IntSize.Zero) }
    val scope = rememberCoroutineScope()
    val zoomAnimation = remember(image.id) { mutableStateOf<Job?>(null) }
    // Starts hidden and targets visible so the preview fades in.
    val dismissVisibility = remember(image.id) { MutableTransitionState(false).apply { targetState = true } }
    val currentClose = rememberUpdatedState(onClose)
    val closeRequested = remember(image.id) { mutableStateOf(false) }
    val motionEnabled = appMotionEnabled()
    // Delivers onClose once, after the exit animation has fully finished.
    LaunchedEffect(dismissVisibility.isIdle, dismissVisibility.currentState, dismissVisibility.targetState) {
        // closeRequested keeps onClose to a single call if this effect restarts after the exit has
        // finished.
        if (dismissVisibility.isIdle && !dismissVisibility.currentState && !dismissVisibility.targetState && !closeRequested.value) {
            closeRequested.value = true
            currentClose.value()
        }
    }
    fun requestClose() {
        // Repeat calls after the exit has started are ignored; a running zoom is cancelled so it
        // stops writing state during the fade.
        if (dismissVisibility.targetState) {
            zoomAnimation.value?.cancel()
            dismissVisibility.targetState = false
        }
    }
    // Clamps the pan so the scaled image cannot be dragged past the viewport edges.
    fun constrained(next: Offset, targetScale: Float): Offset {
        val decoded = bitmap.value ?: return Offset.Zero
        val viewport = viewportSize.value
        // Before the first layout the viewport is zero, so panning stays centered.
        if (viewport.width == 0 || viewport.height == 0) return Offset.Zero
        // Example: viewport 1080x1920, bitmap 2000x1000 gives fitScale 0.54; at scale 2 it is
        // drawn 2160 px wide, so maxX = 540 and maxY = 0.
        val fitScale = min(viewport.width / decoded.width.toFloat(), viewport.height / decoded.height.toFloat())
        val drawnWidth = decoded.width * fitScale * targetScale
        val drawnHeight = decoded.height * fitScale * targetScale
        val maxX = ((drawnWidth - viewport.width) / 2f).coerceAtLeast(0f)
        val maxY = ((drawnHeight - viewport.height) / 2f).coerceAtLeast(0f)
        return Offset(next.x.coerceIn(-maxX, maxX), next.y.coerceIn(-maxY, maxY))
    }

    DisposableEffect(image.id) {
        // Marks released before recycling so a decode finishing later will not publish a recycled
        // bitmap.
        onDispose {
            released.value = true
            bitmap.value?.recycle()
            bitmap.value = null
        }
    }
    // Decoding runs on IO; if disposal happened meanwhile, the result is recycled instead of
    // stored, since onDispose has already run.
    LaunchedEffect(image.id) {
        withContext(Dispatchers.IO) {
            runCatching {
                when (image) {
                    is DraftComposerImage -> {
                        // The bounds-only pass reads the dimensions without allocating pixels, so
                        // the sample size is known before the real decode.
                        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        image.file.inputStream().use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
                        var sample = 1
                        // Halves the decode size while the longer side would still be at least
                        // 1440 px; for example, 4000 px gives 4000/2 = 2000 (sample 2), then
                        // 4000/4 = 1000 < 1440, so it stops at 2000 px.
                        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1440) sample *= 2
                        val decoded = android.graphics.BitmapFactory.decodeFile(
                            image.file.absolutePath,
                            android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
                        )
                        if (decoded == null) null else {
                            val normalized = normalizeExifOrientation(decoded, image.file.absolutePath)
                            // Normalization may return the same instance; only a distinct original
                            // is recycled, so the returned bitmap is never freed here.
                            if (normalized !== decoded) decoded.recycle()
                            normalized
                        }
                    }
                    is EditingMessageAttachment -> {
                        // The read length is clamped to 0..MAX_DECODE_BYTES; a shorter stream
                        // makes readFully throw, which runCatching turns into the failed state.
                        val previous = ByteArray(image.previousLength.coerceIn(0, MAX_DECODE_BYTES))
                        DataInputStream(image.stream).use { it.readFully(previous) }
                        android.graphics.BitmapFactory.decodeByteArray(previous, 0, previous.size)
                    }
                    is ExistingComposerImage -> openMessageCacheFile(image.file).use { input ->
                        android.graphics.BitmapFactory.decodeStream(input)
                    }
                    else -> null
                }
            }.onSuccess { decoded ->
                if (released.value) decoded?.recycle() else bitmap.value = decoded
                // A null decode (unreadable data or unsupported image type) is shown as missing,
                // the same as an exception.
                if (decoded == null) failed.value = true
            }.onFailure { failed.value = true }
        }
    }
    // Back press goes through requestClose so the dialog fades out instead of vanishing.
    Dialog(
        onDismissRequest = ::requestClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        AnimatedVisibility(
            visibleState = dismissVisibility,
            enter = fadeIn(AppMotion.tween()),
            exit = fadeOut(AppMotion.tween(140))
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
            bitmap.value?.let { decoded ->
                Image(
                    bitmap = decoded.asImageBitmap(),
                    contentDescription = stringResource(R.string.cd_attachment_preview),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { viewportSize.value = it }
                        .graphicsLayer {
                            // Reading the state inside the layer block updates only the drawing
                            // layer on each gesture frame.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        }
                        .pointerInput(decoded) {
                            detectTransformGestures { _, pan, zoom, _ ->
                                val next = (scale.floatValue * zoom).coerceIn(1f, 6f)
                                scale.floatValue = next
                                offset.value = constrained(offset.value + pan, next)
                            }
                        }
                        .pointerInput(decoded) {
                            // Cancelling first keeps two zoom coroutines from writing scale and
                            // offset at once.
                            detectTapGestures(
                                onDoubleTap = {
                                    zoomAnimation.value?.cancel()
                                    if (scale.floatValue > 1f) {
                                        zoomAnimation.value = scope.launch {
                                            val startScale = scale.floatValue
                                            val startOffset = offset.value
                                            // With motion disabled the zoom jumps straight to its
                                            // target.
                                            if (motionEnabled) {
                                                // Animates a 0..1 fraction and interpolates from the
                                                // captured start values, so a zoom-out works from
                                                // any current scale and pan.
                                                AnimationState(0f).animateTo(
                                                    targetValue = 1f,
                                                    animationSpec = tween(
                                                        durationMillis = 240,
                                                        easing = FastOutSlowInEasing
                                                    )
                                                ) {
                                                    scale.floatValue = lerp(startScale, 1f, value)
                                                    offset.value = lerp(startOffset, Offset.Zero, value)
                                                }
                                            } else {
                                                scale.floatValue = 1f
                                                offset.value = Offset.Zero
                                            }
                                            // At exactly 1x no pan is allowed, so any leftover
                                            // offset is cleared.
                                            if (scale.floatValue == 1f) offset.value = Offset.Zero
                                        }
                                    } else {
                                        zoomAnimation.value = scope.launch {
                                            val startScale = scale.floatValue
                                            val startOffset = offset.value
                                            if (motionEnabled) {
                                                AnimationState(0f).animateTo(
                                                    targetValue = 1f,
                                                    animationSpec = tween(
                                                        durationMillis = 240,
                                                        easing = FastOutSlowInEasing
                                                    )
                                                ) {
                                                    scale.floatValue = lerp(startScale, 2f, value)
                                                    offset.value = lerp(startOffset, constrained(Offset.Zero, 2f), value)
                                                }
                                            } else {
                                                scale.floatValue = 2f
                                                offset.value = constrained(Offset.Zero, 2f)
                                            }
                                            if (scale.floatValue == 1f) offset.value = Offset.Zero
                                        }
                                    }
                                }
                            )
                        }
                )
            }
            if (failed.value) {
                Text(stringResource(R.string.attachment_missing), color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            IconButton(onClick = ::requestClose, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_close_preview), tint = Color.White)
            }
        }
        }
    }
}
