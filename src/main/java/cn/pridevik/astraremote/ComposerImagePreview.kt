/*
 * Shows a composer image full screen in two variants: one whose visibility is driven by a
 * caller-owned transition state, and one that opens its own dialog and reports closing through a
 * callback. Both decode the image's data URL off the main thread with decodeComposerImageBitmap
 * and keep the bitmap in remembered state. Both recycle the bitmap when the composable leaves, or
 * when a decode finishes after disposal. Pinch, pan and double-tap gestures update a shared scale
 * and offset, which a graphics layer applies and a clamping helper keeps inside the drawn image's
 * edges. Closing only sets the visibility target to false, so the exit fade plays before the
 * content is removed.
 */
package cn.pridevik.astraremote

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset
import androidx.compose.ui.util.lerp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.DataInputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns visibility: setting presence.targetState to true shows the preview, and the
 * close button only sets it back to false. All remembered state is keyed on image.id and dataUrl,
 * so changing either starts over with a fresh decode, scale 1 and no offset.
 */
@Composable
internal fun ComposerImagePreview(
    image: ComposerImage,
    presence: MutableTransitionState<Boolean>,
    motionEnabled: Boolean
) {
    var bitmap by remember(image.id, image.dataUrl) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(image.id, image.dataUrl) { mutableStateOf(false) }
    // Set by the dispose hook, so that a decode finishing after the preview has left recycles its
    // bitmap instead of storing it.
    var disposed by remember(image.id, image.dataUrl) { mutableStateOf(false) }
    var scale by remember(image.id, image.dataUrl) { mutableFloatStateOf(1f) }
    var offset by remember(image.id, image.dataUrl) { mutableStateOf(Offset.Zero) }
    var viewport by remember(image.id, image.dataUrl) { mutableStateOf(IntSize.Zero) }
    // The running double-tap animation, kept so that touches, resizes and closing can cancel it.
    var zoomAnimation by remember(image.id, image.dataUrl) { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(image.id, image.dataUrl) {
        // Receives the bitmap from inside the IO block, so the cancellation handler can reach a
        // result that withContext never returned.
        var late: Bitmap? = null
        val decoded = try {
            withContext(Dispatchers.IO) {
                // Uses a 2,400 px sampling threshold and returns null for data that does not
                // decode as an image.
                decodeComposerImageBitmap(image.dataUrl, 2_400).also { late = it }
            }
        } catch (error: CancellationException) {
            // Cancelled while decoding: the result never comes back here, so it is recycled.
            late?.recycle()
            throw error
        }
        // Checked after switching back, because the dispose hook may have run during decoding;
        // recycling here frees pixels that nothing will draw.
        if (disposed) {
            decoded?.recycle()
        } else if (decoded == null) {
            // A null decode turns the spinner into the broken-image icon.
            failed = true
        } else {
            bitmap = decoded
        }
    }

    // On leaving, or on a key change, recycles the shown bitmap and clears the state so nothing
    // draws a recycled bitmap.
    DisposableEffect(image.id, image.dataUrl) {
        onDispose {
            disposed = true
            bitmap?.recycle()
            bitmap = null
        }
    }

    // Keeps the zoomed image from being panned past its edges.
    fun constrained(rawOffset: Offset, targetScale: Float): Offset {
        val source = bitmap
        // No pan at scale 1 or below, before a bitmap exists, or before the first layout has
        // reported a size.
        if (source == null || targetScale <= 1f || viewport == IntSize.Zero) {
            return Offset.Zero
        }
        // Worked example: a 1080×1920 viewport and a 2000×1000 bitmap give fitScale 0.54. At scale
        // 2 the image is drawn 2160 wide, so maxX = 540, and 1080 high, so maxY = 0, which locks
        // vertical panning.
        val fitScale = min(
            viewport.width / source.width.toFloat(),
            viewport.height / source.height.toFloat()
        )
        val maxX = max(0f, (source.width * fitScale * targetScale - viewport.width) / 2f)
        val maxY = max(0f, (source.height * fitScale * targetScale - viewport.height) / 2f)
        return Offset(rawOffset.x.coerceIn(-maxX, maxX), rawOffset.y.coerceIn(-maxY, maxY))
    }

    // Stops any zoom animation first, then targets hidden; AnimatedVisibility plays the exit and
    // the caller observes the new target.
    fun closePreview() {
        zoomAnimation?.cancel()
        zoomAnimation = null
        presence.targetState = false
    }

    AnimatedVisibility(visibleState = presence) {
        // motionInputEnabled receives the target state, so its behaviour follows whether the
        // preview is opening or closing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .motionInputEnabled(presence.targetState)
                .testTag("image-preview")
        ) {
            val currentImage = bitmap
            if (currentImage != null) {
                Image(
                    bitmap = currentImage.asImageBitmap(),
                    contentDescription = "图片预览",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("image-preview-full")
                        .semantics {
                            // Reads as width × height plus the zoom percent; for example, scale
                            // 2.5 gives 250%.
                            stateDescription =
                                "${currentImage.width} × ${currentImage.height}，${(scale * 100).roundToInt()}%"
                        }
                        .onSizeChanged {
                            // A resize, such as a rotation, invalidates an animation's target
                            // offset, so the animation is stopped and the current offset is
                            // re-clamped for the new viewport.
                            zoomAnimation?.cancel()
                            viewport = it
                            offset = constrained(offset, scale)
                        }
                        .pointerInput(image.id) {
                            // Any new touch stops a running zoom animation.
                            awaitEachGesture {
                                // requireUnconsumed = false lets this see touches that the gesture
                                // detectors below have already consumed.
                                awaitFirstDown(requireUnconsumed = false)
                                zoomAnimation?.cancel()
                            }
                        }
                        .pointerInput(image.id) {
                            detectTransformGestures { centroid, pan, zoom, _ ->
                                zoomAnimation?.cancel()
                                zoomAnimation = null
                                // Pinch is limited to 1×–4×, and zoomRatio uses the clamped value.
                                // For example, 3.5 × 1.5 = 5.25 clamps to 4, giving a ratio of
                                // about 1.14, so the offset grows only as much as the image does.
                                val nextScale = (scale * zoom).coerceIn(1f, 4f)
                                val zoomRatio = nextScale / scale
                                val nextOffset = if (nextScale <= 1f || viewport == IntSize.Zero) {
                                    Offset.Zero
                                } else {
                                    // Keeps the point under the fingers still; offsets are
                                    // measured from the centre because the layer scales around it.
                                    // For example, with centre (500, 500), centroid (700, 500),
                                    // offset 0 and scale 1 to 2: (0 − 200) × 2 + 200 = −200. The
                                    // point 200 px right of centre, drawn at 400, returns to 200.
                                    val center = viewport.center.toOffset()
                                    (offset - centroid + center) * zoomRatio + centroid - center + pan
                                }
                                scale = nextScale
                                offset = constrained(nextOffset, nextScale)
                            }
                        }
                        .pointerInput(image.id) {
                            // Double tap toggles between exactly 1× and 2.5×, so a pinch-zoomed
                            // image returns to 1×.
                            detectTapGestures(
                                onDoubleTap = { tapOffset ->
                                    zoomAnimation?.cancel()
                                    zoomAnimation = null
                                    val startScale = scale
                                    val startOffset = offset
                                    val nextScale = if (scale == 1f) 2.5f else 1f
                                    val nextOffset = if (nextScale <= 1f || viewport == IntSize.Zero) {
                                        Offset.Zero
                                    } else {
                                        // Puts the tapped point back where it was, then clamps.
                                        // For example, a tap 300 px right of centre gives −300 ×
                                        // 1.5 = −450, so that point, drawn at 750, lands back at
                                        // 300.
                                        val centeredTap = tapOffset - viewport.center.toOffset()
                                        constrained(-centeredTap * (nextScale - 1f), nextScale)
                                    }
                                    zoomAnimation = scope.launch {
                                        // Runs from 0 to 1 with the default spec, blending
                                        // linearly from the captured start values to the targets.
                                        // A touch that cancels it midway leaves the in-between
                                        // scale and offset in place.
                                        animate(0f, 1f) { progress, _ ->
                                            scale = startScale + (nextScale - startScale) * progress
                                            offset = startOffset + (nextOffset - startOffset) * progress
                                        }
                                    }
                                }
                            )
                        }
                        .graphicsLayer {
                            // The layer scales around its centre, which is why offsets elsewhere
                            // are measured from the viewport centre.
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        }
                )
            } else if (failed) {
                Icon(
                    imageVector = Icons.Outlined.BrokenImage,
                    contentDescription = "无法读取图片",
                    tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(32.dp)
                )
            } else if (motionEnabled) {
                // A spinning indicator appears only while motion is enabled; otherwise a still 15%
                // arc marks loading.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp)
                        .testTag("image-preview-loading"),
                    color = Color.White
                )
            } else {
                CircularProgressIndicator(
                    progress = { 0.15f },
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp)
                        .testTag("image-preview-loading"),
                    color = Color.White
                )
            }

            // Drawn last, so it sits above the image; it is disabled once closing starts, so
            // repeated taps do nothing.
            IconButton(
                onClick = ::closePreview,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                    .testTag("image-preview-close"),
                enabled = presence.targetState
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "关闭预览",
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Self-contained variant: it opens its own dialog, fades in on entry, and calls onClose once the
 * exit fade has finished. Its state is keyed on image.id only, and it uses a 1,440 px sampling
 * threshold.
 */
@Composable
internal fun ComposerImagePreview(
    image: ComposerImage,
    onClose: () -> Unit
) {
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
    // Lets the effect below call the latest onClose without restarting when the lambda changes.
    val currentClose = rememberUpdatedState(onClose)
    // Prevents a second onClose if the effect reruns while the preview is already hidden.
    val closeRequested = remember(image.id) { mutableStateOf(false) }
    val motionEnabled = appMotionEnabled()
    // Delivers onClose once, after the exit animation has fully finished.
    LaunchedEffect(dismissVisibility.isIdle, dismissVisibility.currentState, dismissVisibility.targetState) {
        // On opening, currentState is false but the target is true, so this stays quiet. Only an
        // idle state that is both hidden and targeting hidden means the fade-out is done.
        if (dismissVisibility.isIdle && !dismissVisibility.currentState && !dismissVisibility.targetState && !closeRequested.value) {
            closeRequested.value = true
            currentClose.value()
        }
    }
    // Ignored once closing has begun, so further back presses or close taps cannot restart the
    // exit.
    fun requestClose() {
        if (dismissVisibility.targetState) {
            zoomAnimation.value?.cancel()
            dismissVisibility.targetState = false
        }
    }
    // Clamps the pan so the scaled image cannot be dragged past the viewport edges.
    fun constrained(next: Offset, targetScale: Float): Offset {
        // Worked example: a 1000×2000 viewport and a 1440×1080 bitmap give fitScale ≈ 0.694. At
        // scale 2 the image is drawn 2000 wide, so maxX = 500, and 1500 high, so maxY = 0.
        val decoded = bitmap.value ?: return Offset.Zero
        val viewport = viewportSize.value
        if (viewport.width == 0 || viewport.height == 0) return Offset.Zero
        val fitScale = min(viewport.width / decoded.width.toFloat(), viewport.height / decoded.height.toFloat())
        val drawnWidth = decoded.width * fitScale * targetScale
        val drawnHeight = decoded.height * fitScale * targetScale
        // Half the overflow on each side; this is zero when the drawn side fits, which locks
        // panning on that axis.
        val maxX = ((drawnWidth - viewport.width) / 2f).coerceAtLeast(0f)
        val maxY = ((drawnHeight - viewport.height) / 2f).coerceAtLeast(0f)
        return Offset(next.x.coerceIn(-maxX, maxX), next.y.coerceIn(-maxY, maxY))
    }

    DisposableEffect(image.id) {
        onDispose {
            released.value = true
            bitmap.value?.recycle()
            bitmap.value = null
        }
    }
    LaunchedEffect(image.id) {
        withContext(Dispatchers.IO) {
            // A null result or any exception from decoding marks the preview as failed.
            runCatching {
                decodeComposerImageBitmap(image.dataUrl, 1440)
            }.onSuccess { decoded ->
                if (released.value) decoded?.recycle() else bitmap.value = decoded
                if (decoded == null) failed.value = true
            }.onFailure { failed.value = true }
        }
    }
    // Back presses go through requestClose so the preview fades out; outside taps are ignored, and
    // the dialog spans the full window.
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
            exit = fadeOut(AppMotion.tween(AppMotion.Quick))
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
            // Until a bitmap exists, only the failure text and the close button can appear over
            // the black box.
            bitmap.value?.let { decoded ->
                Image(
                    bitmap = decoded.asImageBitmap(),
                    contentDescription = stringResource(R.string.cd_attachment_preview),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { viewportSize.value = it }
                        .graphicsLayer {
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        }
                        .pointerInput(decoded) {
                            // The centroid is ignored, so zoom stays about the layer centre,
                            // limited to 1×–6×; the pan is added before clamping.
                            detectTransformGestures { _, pan, zoom, _ ->
                                val next = (scale.floatValue * zoom).coerceIn(1f, 6f)
                                scale.floatValue = next
                                offset.value = constrained(offset.value + pan, next)
                            }
                        }
                        .pointerInput(decoded) {
                            detectTapGestures(
                                onDoubleTap = {
                                    zoomAnimation.value?.cancel()
                                    if (scale.floatValue > 1f) {
                                        // When zoomed in, double tap returns to 1× with no offset,
                                        // over 240 ms if motion is enabled and at once otherwise.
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
                                                    scale.floatValue = lerp(startScale, 1f, value)
                                                    offset.value = lerp(startOffset, Offset.Zero, value)
                                                }
                                            } else {
                                                scale.floatValue = 1f
                                                offset.value = Offset.Zero
                                            }
                                            // Zeroes the offset if the scale ended at exactly 1×.
                                            if (scale.floatValue == 1f) offset.value = Offset.Zero
                                        }
                                    } else {
                                        // At 1×, double tap zooms to 2× about the centre, because
                                        // clamping a zero offset leaves it at zero.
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
            // Drawn centred over whatever else the box holds.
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

/**
 * Decodes the image in a data URL, halving its size while the longer side would stay at or
 * above [maxSize]; null when the data is not an image.
 */
private fun decodeComposerImageBitmap(dataUrl: String, maxSize: Int): Bitmap? {
    // Decodes the Base64 text after the first comma, or the whole string if there is none; invalid
    // Base64 returns null.
    val bytes = runCatching { java.util.Base64.getDecoder().decode(dataUrl.substringAfter(',')) }.getOrNull() ?: return null
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only pass reads the dimensions without allocating pixels; for unreadable data the
    // sizes are negative, so the loop below keeps sample at 1.
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    // Worked example: a 5000 px long side with maxSize 2400 gives 5000 / 2 = 2500 ≥ 2400, so
    // sample becomes 2. Then 5000 / 4 = 1250 stops the loop, and the decode is 2500 px, still
    // above maxSize.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
    // The full decode at that power-of-two sample returns null when the bytes are not an image.
    return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
}
