package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
private fun BrandMark(size: Int = 58) {
    Icon(
        painter = painterResource(R.drawable.ic_astra),
        contentDescription = null,
        modifier = Modifier.size(size.dp),
        tint = Color.Unspecified
    )
}

internal val userImageBlueBorder = Color(0xFF75ACF3)

@Composable
internal fun ComposerImages(
    images: List<ComposerImage>,
    forceVisible: Boolean,
    onRemove: (String) -> Unit
) {
    var previewImageId by remember { mutableStateOf<String?>(null) }
    // This is null as soon as the chosen id leaves the list, so the preview hides in the same
    // frame, before the effect below clears the id.
    val previewImage = images.firstOrNull { it.id == previewImageId }
    // Close the preview once its image is no longer in the list.
    LaunchedEffect(images.map { it.id }) {
        val ids = images.mapTo(mutableSetOf()) { it.id }
        if (previewImageId != null && previewImageId !in ids) {
            previewImageId = null
        }
    }
    val motionEnabled = appMotionEnabled()
    val visibleImageIds = images.map { it.id }.toSet()
    // Item content reads the id set through this state, so it always sees the set from the latest
    // composition.
    val visibleImageIdsState = rememberUpdatedState(visibleImageIds)
    AnimatedVisibility(
        visible = images.isNotEmpty() || forceVisible,
        enter = fadeIn(AppMotion.tween()) + expandVertically(AppMotion.tween()),
        exit = fadeOut(AppMotion.tween(140)) + shrinkVertically(AppMotion.tween())
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keying by id keeps each item's scale state attached to the same image when
                // others are added or removed.
                items(images, key = { it.id }) { image ->
                    val ready = image.dataUrl.isNotEmpty() || !image.uploading
                    val visible = image.id in visibleImageIdsState.value
                    val scale = composerImageScale(
                        appearing = visible,
                        ready = ready,
                        motionEnabled = motionEnabled
                    )
                    Box(
                        Modifier
                            .size(50.dp)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                            }
                            .composerImageTapTarget(
                                enabled = !image.uploading,
                                onTap = { previewImageId = image.id }
                            )
                    ) {
                        ComposerImageThumbnail(image = image)
                    }
                }
            }
            // This button is always disabled and only serves as a badge, so its empty onClick
            // never runs.
            Button(
                onClick = {},
                enabled = false,
                interactionSource = remember { MutableInteractionSource() },
                shape = CircleShape,
                border = remember { BorderStroke(1.dp, userImageBlueBorder.copy(alpha = .16f)) },
                colors = ButtonDefaults.outlinedButtonColors(
                    disabledContainerColor = userImageBlueBorder.copy(alpha = .12f),
                    disabledContentColor = userImageBlueBorder
                ),
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier.size(26.dp)
            ) {
                Text("图", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // The preview is placed outside the animated row, so it does not take part in the row's enter
    // and exit animation.
    previewImage?.let { image ->
        ComposerImagePreview(image = image, onClose = { previewImageId = null })
    }
}

internal fun Modifier.composerImageTapTarget(
    enabled: Boolean,
    onTap: () -> Unit
): Modifier {
    return clip(RoundedCornerShape(10.dp))
        .pointerInput(enabled) {
            // The block restarts whenever enabled changes, because it is the pointerInput key.
            // While disabled, no detector runs and touches are not handled here.
            if (!enabled) return@pointerInput
            awaitEachGesture {
                // Listening on the Main pass lets child and ancestor handlers see the same events
                // in the usual order.
                val down = awaitFirstDown(pass = PointerEventPass.Main)
                // A null result means the pointer was cancelled or its up event was consumed
                // elsewhere, so the gesture ends without a tap.
                waitForUpOrCancellation(pass = PointerEventPass.Main) ?: return@awaitEachGesture
                onTap()
                down.consume()
            }
        }
}

@Composable
internal fun ComposerImageThumbnail(image: ComposerImage) {
    // The bitmap is converted again only when the image data changes.
    val bitmap = remember(image.data) { image.data.asImageBitmap() }
    val shape = RoundedCornerShape(10.dp)
    val borderColor = MaterialTheme.colorScheme.onSurface
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .drawBehind {
                val radius = 10.dp.toPx()
                val strokeWidth = 1.dp.toPx()
                drawRoundRect(
                    color = borderColor.copy(alpha = .16f),
                    topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                    size = Size(size.width - strokeWidth, size.height - strokeWidth),
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(width = strokeWidth)
                )
            }
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = image.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        if (image.uploading) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = .42f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
