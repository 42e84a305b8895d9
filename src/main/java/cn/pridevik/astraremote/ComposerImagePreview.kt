package cn.pridevik.astraremote

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Full-screen preview of one composer image with pinch, pan and double-tap zoom. All view state is
 * keyed on the image id and uri, so a different image starts unzoomed with no bitmap.
 */
@Composable
internal fun ComposerImagePreview(
    image: ComposerImage,
    presence: MutableTransitionState<Boolean>,
    motionEnabled: Boolean
) {
    var bitmap by remember(image.id, image.uri) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(image.id, image.uri) { mutableStateOf(false) }
    // Set once the effects leave composition, so a decode that finishes late recycles its bitmap
    // instead of storing it.
    var disposed by remember(image.id, image.uri) { mutableStateOf(false) }
    var scale by remember(image.id, image.uri) { mutableFloatStateOf(1f) }
    var offset by remember(image.id, image.uri) { mutableStateOf(Offset.Zero) }
    var viewport by remember(image.id, image.uri) { mutableStateOf(IntSize.Zero) }
    var zoomAnimation by remember(image.id, image.uri) { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Decodes off the main thread with 2_400 passed as the size bound; a null result shows the
    // broken-image icon rather than a spinner forever.
    LaunchedEffect(image.id, image.uri) {
        val decoded = withContext(Dispatchers.IO) {
            decodeComposerImageBitmap(image.uri, 2_400)
        }
        if (disposed) {
            decoded?.recycle()
        } else if (decoded == null) {
            failed = true
        } else {
            bitmap = decoded
        }
    }

    // Recycles the shown bitmap when the image changes or the preview leaves composition; the
    // nulling stops later frames from drawing a recycled bitmap.
    DisposableEffect(image.id, image.uri) {
        onDispose {
            disposed = true
            bitmap?.recycle()
            bitmap = null
        }
    }

    // Keeps the zoomed image from being panned past its edges.
    fun constrained(rawOffset: Offset, targetScale: Float): Offset {
        val source = bitmap
        if (source == null || targetScale <= 1f || viewport == IntSize.Zero) {
            return Offset.Zero
        }
        // Scale ContentScale.Fit applies. Example: a 1000×500 bitmap in a 1080×1920 viewport gives
        // min(1.08, 3.84) = 1.08, so it is drawn 1080×540.
        val fitScale = min(
            viewport.width / source.width.toFloat(),
            viewport.height / source.height.toFloat()
        )
        // Half of the overflow beyond the viewport, because the offset moves the layer from its
        // centred position. At 2x, 1080 wide becomes 2160, so x is limited to ±540; y stays 0
        // while 1080 high fits in 1920.
        val maxX = max(0f, (source.width * fitScale * targetScale - viewport.width) / 2f)
        val maxY = max(0f, (source.height * fitScale * targetScale - viewport.height) / 2f)
        return Offset(rawOffset.x.coerceIn(-maxX, maxX), rawOffset.y.coerceIn(-maxY, maxY))
    }

    // Cancels any double-tap animation so it cannot keep writing scale and offset during the exit
    // transition.
    fun closePreview() {
        zoomAnimation?.cancel()
        zoomAnimation = null
        presence.targetState = false
    }

    AnimatedVisibility(visibleState = presence) {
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
                            stateDescription =
                                "${currentImage.width} × ${currentImage.height}，${(scale * 100).roundToInt()}%"
                        }
                        .onSizeChanged {
                            // The bounds depend on the viewport, so the pan is clamped again after
                            // a resize. A running animation is stopped so it cannot write an
                            // offset that is past the new edges.
                            zoomAnimation?.cancel()
                            viewport = it
                            offset = constrained(offset, scale)
                        }
                        .pointerInput(image.id) {
                            // Any new touch stops a running zoom animation.
                            awaitEachGesture {
                                // requireUnconsumed = false lets this see downs that the transform
                                // and tap detectors have already consumed.
                                awaitFirstDown(requireUnconsumed = false)
                                zoomAnimation?.cancel()
                            }
                        }
                        .pointerInput(image.id) {
                            detectTransformGestures { centroid, pan, zoom, _ ->
                                zoomAnimation?.cancel()
                                zoomAnimation = null
                                // Zoom stays within 1x–4x. The ratio uses the clamped scale, so
                                // pinching past a limit does not move the image.
                                val nextScale = (scale * zoom).coerceIn(1f, 4f)
                                val zoomRatio = nextScale / scale
                                val nextOffset = if (nextScale <= 1f || viewport == IntSize.Zero) {
                                    Offset.Zero
                                } else {
                                    // Keeps the point under the fingers fixed. Example: at 1x with
                                    // the centroid 100px right of centre, going to 2x shifts the
                                    // offset by -100px.
                                    val center = viewport.center.toOffset()
                                    (offset - centroid + center) * zoomRatio + centroid - center + pan
                                }
                                scale = nextScale
                                offset = constrained(nextOffset, nextScale)
                            }
                        }
                        .pointerInput(image.id) {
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
                                        val centeredTap = tapOffset - viewport.center.toOffset()
                                        // Moves the tapped point toward the centre by the added
                                        // scale. A tap 200px right of centre at 2.5x gives -300px
                                        // before clamping.
                                        constrained(-centeredTap * (nextScale - 1f), nextScale)
                                    }
                                    zoomAnimation = scope.launch {
                                        // Both values are interpolated from their start snapshots.
                                        // A touch cancels the job and leaves the image at the
                                        // interpolated point it had reached.
                                        animate(0f, 1f) { progress, _ ->
                                            scale = startScale + (nextScale - startScale) * progress
                                            offset = startOffset + (nextOffset - startOffset) * progress
                                        }
                                    }
                                }
                            )
                        }
                        .graphicsLayer {
                            // Zoom and pan are applied at draw time only, so layout size and touch
                            // coordinates stay those of the unscaled image.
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
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp)
                        .testTag("image-preview-loading"),
                    color = Color.White
                )
            } else {
                // A fixed arc is shown in place of the spinning indicator when motion is disabled.
                CircularProgressIndicator(
                    progress = { 0.15f },
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp)
                        .testTag("image-preview-loading"),
                    color = Color.White
                )
            }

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
