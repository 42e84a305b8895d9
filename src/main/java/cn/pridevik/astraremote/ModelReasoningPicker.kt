/*
 * Shows a small dial icon for the current reasoning effort and a bottom sheet where a model, fast
 * mode and an effort are chosen. A position among N efforts maps to the fraction index/(N-1), so
 * three efforts sit at 0, 0.5 and 1. The picker resolves the model and effort through
 * ModelSelection and builds a header holding the model dropdown, fast-mode toggle, effort label
 * and refresh button. It passes that header to the effort slider when the model lists efforts, and
 * otherwise shows the header alone. The slider keeps a float position that follows the finger
 * while dragging, then snaps to an integer index and reports that effort. The track paints the
 * position and switches to an animated galaxy fill at the last index.
 */
package cn.pridevik.astraremote

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Compose measures arc angles in degrees clockwise from three o'clock, so the dial starts at the
 * lower left and sweeps 270 degrees to the lower right, leaving a gap at the bottom.
 */
private const val GaugeStartDegrees = 135f
private const val GaugeSweepDegrees = 270f
/**
 * Accent shared by the gauge arc, the selected model text, the model name and the filled part of
 * the slider track.
 */
private val ReasoningBlue = Color(0xFF3563EE)
private val ReasoningTrackGray = Color(0xFFD7DAE3)

// Fixed pseudo-random star field drawn on the track at maximum effort.
private val GalaxyStars = List(32) { index ->
    GalaxyStar(
        (index * 47 + 17) % 101 / 101f,
        (index * 29 + 11) % 89 / 89f,
        if (index % 7 == 0) 1.7f else 0.8f,
        index * 0.73f,
    )
}

/**
 * Draws a 24dp dial whose arc and needle show where the effort sits within efforts, animating
 * between positions.
 */
@Composable
fun ReasoningGauge(effort: String?, efforts: List<String>, modifier: Modifier = Modifier) {
    // A null effort is looked up as an empty string, and any miss gives -1, which is clamped to 0
    // so an unmatched effort draws at the first position.
    val value = efforts.indexOf(effort.orEmpty()).coerceAtLeast(0)
    // Example: with 4 efforts and index 2 the target is 2/3, about 0.667. A list with zero or one
    // entry has no range, so the needle parks at the middle.
    val target = if (efforts.size > 1) value.toFloat() / (efforts.size - 1) else 0.5f
    // Animating the fraction makes the arc and needle sweep to the new effort instead of jumping.
    val fraction by animateFloatAsState(target, AppMotion.settle(), label = "reasoning-gauge")
    val iconColor = MaterialTheme.colorScheme.onSurface
    Canvas(modifier.size(24.dp)) {
        // A radius of 0.4 of the smaller side leaves room for the rounded 2.2dp stroke inside the
        // 24dp canvas.
        val radius = size.minDimension * 0.4f
        val center = Offset(size.width / 2f, size.height / 2f)
        val stroke = Stroke(2.2.dp.toPx(), cap = StrokeCap.Round)
        val topLeft = center - Offset(radius, radius)
        val arcSize = Size(radius * 2f, radius * 2f)

        // The gray track is drawn over the full sweep first, so the blue progress arc covers it
        // from the start angle.
        drawArc(ReasoningTrackGray, GaugeStartDegrees, GaugeSweepDegrees, false, topLeft, arcSize, style = stroke)
        // At fraction 0 no blue arc is drawn at all, which avoids drawing a zero-length sweep with
        // round caps.
        if (fraction > 0f) {
            drawArc(
                ReasoningBlue,
                GaugeStartDegrees,
                fraction * GaugeSweepDegrees,
                false,
                topLeft,
                arcSize,
                style = stroke,
            )
        }

        // The needle points at the end of the blue arc. Example: fraction 0.5 gives 135 + 135 =
        // 270 degrees, and because canvas y grows downward, sin(270°) = -1 points the needle
        // straight up.
        val needleDegrees = fraction * GaugeSweepDegrees + GaugeStartDegrees
        val radians = Math.toRadians(needleDegrees.toDouble())
        val direction = Offset(cos(radians).toFloat(), sin(radians).toFloat())
        // The needle reaches three quarters of the arc radius, so it stops short of the stroke.
        val needleEnd = center + direction * (0.75f * radius)
        drawLine(iconColor, center, needleEnd, strokeWidth = 2.2.dp.toPx(), cap = StrokeCap.Round)
        // The hub dot covers the round cap of the needle at the center.
        drawCircle(iconColor, radius = 2.4.dp.toPx(), center = center)
    }
}

/**
 * A circular touch target of at least 44 by 44dp that shows the gauge and calls onClick when
 * enabled. Accessibility reads a fixed label plus the model name and effort label as its state.
 */
@Composable
fun ModelReasoningEntry(
    modelName: String,
    effort: String?,
    efforts: List<String>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The state text joins the model name and the label that ModelSelection.effortLabel gives for
    // the effort, separated by a middle dot.
    val description = "$modelName · ${ModelSelection.effortLabel(effort)}"
    Box(
        modifier
            .widthIn(min = 44.dp)
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("model-reasoning-entry")
            .semantics {
                contentDescription = "模型与推理强度"
                stateDescription = description
            }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        ReasoningGauge(effort, efforts)
    }
}

/**
 * Bottom sheet for choosing a model, effort and fast mode. Selections go out only through the
 * callbacks, and the shown values come from the parameters on the next composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelReasoningPicker(
    models: List<RemoteModel>,
    selectedModel: String,
    selectedEffort: String,
    defaultModel: String?,
    defaultEffort: String?,
    onSelectModel: (String) -> Unit,
    onSelectEffort: (String) -> Unit,
    onDismiss: () -> Unit,
    onLoadModels: () -> Unit,
    loadingModels: Boolean = false,
    fastModeEnabled: Boolean = false,
    fastModeAvailable: Boolean = false,
    fastModeSyncing: Boolean = false,
    fastModeMessage: String? = null,
    onSelectFastMode: (Boolean) -> Unit = {},
    refreshKey: String? = null,
) {
    // current can be null when no model resolves, so later code falls back to the raw
    // selectedModel and defaultModel strings.
    val current = ModelSelection.effectiveModel(models, selectedModel, defaultModel)
    val currentEffort = ModelSelection.effectiveEffort(models, selectedModel, selectedEffort, defaultModel, defaultEffort)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // sheetDismissal.closing is read below to disable input and close the model menu once the
    // sheet starts to close.
    val sheetDismissal = rememberMotionSheetDismissal(sheetState, onDismiss)
    var modelMenuExpanded by remember { mutableStateOf(false) }
    // Keying the effect on refreshKey calls the loader once on entry and again whenever the key
    // changes. rememberUpdatedState makes it call the newest callback without restarting the
    // effect.
    val latestLoadModels by rememberUpdatedState(onLoadModels)
    LaunchedEffect(refreshKey) { latestLoadModels() }
    // Blank ids are dropped, and for duplicate ids only the first model is kept, so every menu row
    // has a distinct test tag and selection key.
    val availableModels = models.filter { it.id.isNotBlank() }.distinctBy { it.id }
    // The dropdown content reads the latest list through this state rather than the one captured
    // when the header lambda was created.
    val currentModels by rememberUpdatedState(availableModels)
    val closing by rememberUpdatedState(sheetDismissal.closing)

    // Collapses an open model menu as soon as closing starts, so it does not linger over the
    // sliding sheet.
    LaunchedEffect(sheetDismissal.closing) {
        if (sheetDismissal.closing) modelMenuExpanded = false
    }

    // The id that marks the checked menu row comes from the resolved model first, then
    // selectedModel, then defaultModel.
    val modelId = current?.id ?: selectedModel.ifBlank { defaultModel.orEmpty() }
    // The title uses the same fallback order as the id, but ends in a fixed placeholder when both
    // strings are blank.
    val modelName = current?.name
        ?: selectedModel.ifBlank { defaultModel?.takeIf { it.isNotBlank() } ?: "模型" }

    // The header takes the effort to show as a parameter, so the slider can pass the effort under
    // the finger while dragging instead of the committed one.
    val header: @Composable (String?) -> Unit = { shownEffort ->
        ModelEffortHeader(
            modelName = modelName,
            effort = shownEffort,
            enabled = !closing && !loadingModels,
            expanded = modelMenuExpanded,
            onSelectModel = if (availableModels.isNotEmpty()) {
                { modelMenuExpanded = !modelMenuExpanded }
            } else {
                // With no usable models the header gets no select callback, which hides the arrow
                // and makes the title not clickable.
                null
            },
            onRefresh = onLoadModels,
            extraAction = {
                FastModeButton(
                    selected = fastModeEnabled,
                    enabled = fastModeAvailable,
                    syncing = fastModeSyncing,
                    message = fastModeMessage,
                    onSelect = onSelectFastMode,
                )
            },
            menuContent = {
                DropdownMenu(expanded = modelMenuExpanded, onDismissRequest = { modelMenuExpanded = false }) {
                    // Choosing a row closes the menu first, then reports the id.
                    currentModels.forEach { model ->
                        ModelOption(
                            name = model.name,
                            id = model.id,
                            selected = model.id == modelId,
                            onSelect = { id ->
                                modelMenuExpanded = false
                                onSelectModel(id)
                            },
                            enabled = !closing,
                        )
                    }
                }
            },
        )
    }

    // Swipe or scrim dismissal goes through sheetDismissal.close() instead of calling onDismiss
    // directly, so the closing state is set first.
    ModalBottomSheet(
        onDismissRequest = { sheetDismissal.close() },
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        // The column scrolls for short screens and blocks input while the sheet is closing.
        Column(
            Modifier
                .fillMaxWidth()
                .testTag("model-reasoning-picker")
                .verticalScroll(rememberScrollState())
                .motionInputEnabled(!sheetDismissal.closing)
                .padding(horizontal = 24.dp)
                .navigationBarsPadding()
                .padding(bottom = 22.dp),
        ) {
            // Only a resolved model with at least one supported effort gets the slider. A null
            // model or an empty effort list shows the header alone with the effective effort.
            if (!current?.supportedEfforts.isNullOrEmpty()) {
                ReasoningEffortControl(
                    model = current,
                    effort = currentEffort,
                    followsDefault = selectedEffort.isBlank(),
                    onSelectEffort = onSelectEffort,
                    enabled = !sheetDismissal.closing,
                    header = header,
                )
            } else {
                header(currentEffort)
            }
        }
    }
}

/**
 * One dropdown row of at least 48dp height that reports its id when tapped. The selected row is
 * bold and tinted, and shows a check icon.
 */
@Composable
private fun ModelOption(
    name: String,
    id: String,
    selected: Boolean,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
) {
    // The text color fades between the accent and the normal surface text color when selection
    // changes.
    val textColor by animateColorAsState(
        if (selected) ReasoningBlue else MaterialTheme.colorScheme.onSurface,
        AppMotion.tween(AppMotion.Quick),
        label = "model-selection",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled) { onSelect(id) }
            .testTag("model-option:$id")
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (selected) {
            Icon(Icons.Outlined.Check, contentDescription = "已选择", modifier = Modifier.size(21.dp), tint = ReasoningBlue)
        }
    }
}

/**
 * Header row laid out as the optional extra action, then the model selector filling the remaining
 * width, then the effort label and an optional refresh button. enabled gates both the selector and
 * refresh.
 */
@Composable
private fun ModelEffortHeader(
    modelName: String,
    effort: String?,
    enabled: Boolean,
    expanded: Boolean = false,
    onSelectModel: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    extraAction: (@Composable () -> Unit)? = null,
    menuContent: @Composable () -> Unit = {},
) {
    // The dropdown arrow turns 180 degrees while the menu is expanded and animates back when it
    // closes.
    val targetArrowRotation = if (expanded) 180f else 0f
    val arrowRotation by animateFloatAsState(
        targetArrowRotation,
        AppMotion.tween(AppMotion.Quick),
        label = "model-menu-arrow",
    )
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        extraAction?.invoke()
        // The dropdown menu content is placed in the same Box as the selector, so the menu is
        // anchored to the selector area.
        Box(Modifier.weight(1f)) {
            // The selector is clickable only when enabled and a select callback exists, and the
            // arrow icon appears only when there is such a callback.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .testTag("model-name-selector")
                    .clickable(enabled = enabled && onSelectModel != null) { onSelectModel?.invoke() }
                    .semantics { contentDescription = "选择模型" },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    modelName,
                    modifier = Modifier.weight(1f),
                    color = ReasoningBlue,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (onSelectModel != null) {
                    Icon(
                        Icons.Outlined.KeyboardArrowDown,
                        contentDescription = null,
                        Modifier
                            .padding(start = 4.dp)
                            .size(19.dp)
                            .rotate(arrowRotation),
                        tint = ReasoningBlue,
                    )
                }
            }
            menuContent()
        }
        // The effort label follows the effort parameter, so during a drag it shows the effort
        // under the finger.
        Text(
            ModelSelection.effortLabel(effort),
            modifier = Modifier
                .padding(start = 12.dp)
                .testTag("model-current-effort"),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // Refresh appears only when a callback is given, and it is disabled together with the
        // selector.
        if (onRefresh != null) {
            IconButton(onRefresh, Modifier.size(48.dp), enabled = enabled) {
                Icon(Icons.Outlined.Refresh, contentDescription = null)
            }
        }
    }
}

/**
 * A 48dp switch-role toggle that reports the new checked value through onSelect. It is disabled
 * while unavailable or while syncing.
 */
@Composable
fun FastModeButton(
    selected: Boolean,
    enabled: Boolean,
    syncing: Boolean,
    message: String?,
    onSelect: (Boolean) -> Unit,
) {
    // The tint animates between two fixed colors when the selected state changes.
    val color by animateColorAsState(
        Color(if (selected) 0xFF8247DB else 0xFF8A8A92),
        AppMotion.tween(AppMotion.Quick),
        label = "fast-mode-tint",
    )
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .testTag("model-fast-mode")
            .toggleable(
                value = selected,
                enabled = enabled && !syncing,
                role = Role.Switch,
                onValueChange = onSelect,
            )
            .semantics {
                contentDescription = "倍速模式"
                // The first matching case wins: syncing, then unavailable with a non-blank
                // message, then on, else off. Example: enabled false, blank message and selected
                // true give the on text.
                stateDescription = when {
                    syncing -> "正在同步下一轮倍速设置"
                    !enabled && !message.isNullOrBlank() -> message
                    selected -> "已开启，下一轮使用倍速"
                    else -> "已关闭"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(width = 22.dp, height = 28.dp)) {
            // A closed polygon of six points, each given as a fraction of the 22 by 28dp canvas so
            // it scales with the canvas size.
            val bolt = Path().apply {
                moveTo(size.width * 0.60f, size.height * 0.04f)
                lineTo(size.width * 0.13f, size.height * 0.55f)
                lineTo(size.width * 0.46f, size.height * 0.55f)
                lineTo(size.width * 0.39f, size.height * 0.96f)
                lineTo(size.width * 0.88f, size.height * 0.43f)
                lineTo(size.width * 0.55f, size.height * 0.43f)
                close()
            }
            // Filled when selected, otherwise drawn as a 1.7dp outline in the muted tint.
            if (selected) {
                drawPath(bolt, color)
            } else {
                drawPath(bolt, color, style = Stroke(width = 1.7.dp.toPx()))
            }
        }
    }
}

/**
 * Header plus a slider over the model's distinct efforts. It keeps a float position that follows
 * the finger and snaps to an index on release or tap, and it reports the effort only on a snap.
 */
@Composable
fun ReasoningEffortControl(
    model: RemoteModel,
    effort: String?,
    followsDefault: Boolean,
    onSelectEffort: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    header: (@Composable (String?) -> Unit)? = null,
) {
    // Duplicates are removed so each slider stop is a distinct effort. With no efforts nothing is
    // drawn.
    val efforts = model.supportedEfforts.distinct()
    if (efforts.isEmpty()) return
    val validEffort = ModelSelection.validEffort(model, effort)
    // The index of the validated effort, with a miss clamped to 0, is the resting position of the
    // handle.
    val selectedPosition = efforts.indexOf(validEffort.orEmpty()).coerceAtLeast(0).toFloat()
    // The raw slider position is remembered per model id and effort list, so switching models
    // resets it instead of carrying an old index over.
    var value by remember(model.id, efforts) { mutableFloatStateOf(selectedPosition) }
    var dragging by remember(model.id, efforts) { mutableStateOf(false) }
    // The gesture detectors are keyed only on model, efforts and enabled, so they read these
    // values through updated state to see new callbacks and positions without restarting.
    val latestEffortSelected by rememberUpdatedState(onSelectEffort)
    val latestSelectedPosition by rememberUpdatedState(selectedPosition)
    val latestEnabled by rememberUpdatedState(enabled)
    // snap() while dragging makes the animated value equal to the finger position at once, and the
    // settle spec takes over once the finger lifts.
    val animatedValue by animateFloatAsState(
        value,
        if (dragging) snap() else AppMotion.settle(),
        label = "reasoning-handle",
    )
    // While dragging, the handle follows the finger directly instead of the animation.
    val animatedPosition = remember(model.id, efforts) {
        // The position is handed to the track as State, so the Canvas reads it while drawing
        // rather than as a parameter.
        derivedStateOf { if (dragging) value else animatedValue }
    }
    // The effort under the current, possibly fractional, position is what the header shows. When
    // no effort is found there it falls back to the validated effort.
    val actualEffort = ModelSelection.effortAtPosition(efforts, value) ?: validEffort
    // Moves the handle to an outside selection change, unless a drag is in progress, so the handle
    // is not pulled away from the finger.
    LaunchedEffect(selectedPosition, model.id, efforts) {
        if (!dragging) value = selectedPosition
    }

    Column(modifier.fillMaxWidth().testTag("reasoning-control")) {
        if (header != null) {
            header(actualEffort)
        } else {
            // Without a supplied header, a plain header is shown with no model menu, fast-mode
            // toggle or refresh.
            ModelEffortHeader(model.name, actualEffort, enabled)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .shadow(3.dp, RoundedCornerShape(48.dp))
                .background(Color.White, RoundedCornerShape(48.dp))
                .padding(10.dp),
        ) {
            // The last stop index. Example: four efforts give 3f, so positions run from 0 to 3.
            val lastPosition = efforts.lastIndex.toFloat()
            // Snaps a raw slider position to the nearest effort and reports it.
            val effortForValue: (Float) -> Unit = { raw ->
                if (latestEnabled) {
                    // Example with four efforts: raw 1.6 rounds to index 2, and raw -0.3 is
                    // clamped to 0. Nothing happens while disabled.
                    val index = raw.coerceIn(0f, lastPosition).roundToInt()
                    // Setting the integer position right away lets the handle settle onto the stop
                    // before the new selection comes back.
                    value = index.toFloat()
                    latestEffortSelected(efforts[index])
                }
            }
            ReasoningTrack(
                animatedPosition,
                efforts.size,
                Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .testTag("reasoning-effort-slider")
                    .semantics {
                        contentDescription = "推理强度"
                        stateDescription = ModelSelection.effortLabel(actualEffort)
                        // Compose counts steps as the discrete values between the two ends, so
                        // four efforts give 2 steps over the range 0 to 3.
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            current = value,
                            range = 0f..lastPosition,
                            steps = (efforts.size - 2).coerceAtLeast(0),
                        )
                        // Accessibility services can set the value through setProgress, which is
                        // snapped and reported the same way as a tap. When disabled, the node is
                        // marked disabled instead.
                        if (enabled) {
                            setProgress { raw ->
                                effortForValue(raw)
                                true
                            }
                        } else {
                            disabled()
                        }
                    }
                    .motionInputEnabled(enabled)
                    .pointerInput(model.id, efforts, enabled) {
                        // No gestures are detected while disabled. Because enabled is a key, the
                        // detector restarts when it changes.
                        if (!enabled) return@pointerInput
                        // Maps a horizontal touch coordinate onto the slider's position range.
                        fun positionAt(x: Float): Float {
                            // Positions are inset by half the height so the ends match where the
                            // handle center can travel. Example: width 300 and height 70 give
                            // radius 35 and a span of 230, so x = 150 maps to 0.5 × lastPosition.
                            val radius = size.height / 2f
                            return ((x - radius) / (size.width - 2f * radius).coerceAtLeast(1f))
                                .coerceIn(0f, 1f) * lastPosition
                        }
                        // A drag jumps the handle to the finger, follows it, and on release snaps
                        // and reports the effort. A cancelled drag returns to the last selected
                        // position without reporting.
                        detectHorizontalDragGestures(
                            onDragStart = {
                                dragging = true
                                value = positionAt(it.x)
                            },
                            onDragEnd = {
                                dragging = false
                                effortForValue(value)
                            },
                            onDragCancel = {
                                dragging = false
                                value = latestSelectedPosition
                            },
                            onHorizontalDrag = { change, _ ->
                                change.consume()
                                value = positionAt(change.position.x)
                            },
                        )
                    }
                    .pointerInput(model.id, efforts, enabled) {
                        if (!enabled) return@pointerInput
                        // A tap uses the same edge-inset mapping as a drag and snaps and reports
                        // at once.
                        detectTapGestures { offset ->
                            val radius = size.height / 2f
                            val width = (size.width - 2f * radius).coerceAtLeast(1f)
                            effortForValue(((offset.x - radius) / width).coerceIn(0f, 1f) * lastPosition)
                        }
                    },
                enabled,
            )
        }
    }
}

/**
 * Paints the pill track, its fill up to the handle, tick dots and the handle. At the last stop the
 * fill turns into an animated galaxy.
 */
@Composable
private fun ReasoningTrack(
    position: State<Float>,
    count: Int,
    modifier: Modifier,
    enabled: Boolean = true,
) {
    val isMaxEffort by remember(position, count) {
        // The 0.5% tolerance counts a handle still settling at the end as maximum. Example: with
        // four efforts, any position of 2.985 or more counts. derivedStateOf recomposes only when
        // the boolean flips.
        derivedStateOf { count > 1 && position.value >= (count - 1) * 0.995f }
    }
    // The galaxy moves only at maximum effort, when enabled, and when appMotionEnabled() returns
    // true. Otherwise flow stays at 0 and the galaxy is drawn still.
    val animatePulse = isMaxEffort && enabled && appMotionEnabled()
    val galaxyFlow: State<Float> = if (animatePulse) {
        // flow runs linearly from 0 to 1 every seven seconds and then restarts at 0.
        rememberInfiniteTransition("maximum-reasoning-galaxy").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(7_000, easing = LinearEasing), RepeatMode.Restart),
            label = "galaxy-flow",
        )
    } else {
        rememberUpdatedState(0f)
    }
    // visibility fades the galaxy layers in and out instead of switching them on and off.
    val maxVisibility by animateFloatAsState(if (isMaxEffort) 1f else 0f, AppMotion.tween(), label = "galaxy-enter")

    Canvas(modifier) {
        // The same index/(count-1) fraction as the gauge. Example: position 1.5 of 4 efforts gives
        // 0.5.
        val progress = if (count > 1) (position.value / (count - 1)).coerceIn(0f, 1f) else 0.5f
        val flow = galaxyFlow.value
        val visibility = maxVisibility
        val radius = size.height / 2f
        val handleRadius = 28.dp.toPx()
        val diameter = radius * 2f
        // The handle center runs from radius to width minus radius. Example: width 300 and height
        // 70 at progress 0.5 give 35 + 230 × 0.5 = 150.
        val handleX = radius + (size.width - diameter).coerceAtLeast(0f) * progress
        val center = Offset(handleX, radius)
        val trackShape = Path().apply {
            addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(radius, radius)))
        }

        // Every fill is clipped to the pill so the rectangles and waves get rounded ends.
        clipPath(trackShape) {
            drawRect(ReasoningTrackGray)
            // At maximum effort the fill spans the whole width. Otherwise it stops at the handle
            // center.
            clipRect(0f, 0f, if (isMaxEffort) size.width else handleX, size.height) {
                drawRect(ReasoningBlue)
                if (visibility > 0f) {
                    // One flow cycle is a full turn of phase. The drift moves the gradient ends by
                    // up to 18% of the width back and forth.
                    val phase = flow * PI * 2
                    val drift = sin(phase).toFloat() * 0.18f
                    drawRect(
                        Brush.linearGradient(
                            listOf(Color(0xFF39206F), Color(0xFF733BD6), Color(0xFFAD69F4), Color(0xFF43288E)),
                            start = Offset(-size.width * drift, -radius),
                            end = Offset(size.width * (1.5f - drift), size.height * 1.5f),
                        ),
                        alpha = visibility,
                    )
                    // Three wave bands, each of 49 points across the width, have baselines at
                    // 0.55, 0.98 and 1.41 radius, an amplitude of 0.27 radius, and phases offset
                    // by band radians.
                    repeat(3) { band ->
                        val wave = Path()
                        val baseline = radius * (band * 0.43f + 0.55f)
                        for (step in 0..48) {
                            val x = size.width * step / 48f
                            val y = sin(step / 48f * PI * 2 + phase + band).toFloat() * radius * 0.27f + baseline
                            if (step == 0) {
                                wave.moveTo(x, y)
                            } else {
                                wave.lineTo(x, y)
                            }
                        }
                        drawPath(
                            wave,
                            Color(0xFFD6B5FF).copy(alpha = visibility * 0.11f),
                            style = Stroke(7.dp.toPx()),
                        )
                    }
                    GalaxyStars.forEachIndexed { index, star ->
                        val x = (star.x + flow) % 1f * size.width
                        val y = star.y * size.height
                        // The twinkle keeps alpha between 0.35 and 0.9 before scaling by
                        // visibility, with each star offset by its own phase.
                        val starAlpha = (((sin(phase + star.phase) + 1) / 2).toFloat() * 0.55f + 0.35f) * visibility
                        val starCenter = Offset(x, y)
                        drawCircle(
                            Color.White.copy(alpha = starAlpha),
                            radius = star.radius.dp.toPx(),
                            center = starCenter,
                        )
                        // Every seventh star (indices 0, 7, 14, 21 and 28) gets a cross sparkle.
                        // These are the same stars given the larger radius.
                        if (index % 7 == 0) {
                            val sparkle = 3.dp.toPx()
                            val sparkleAlpha = starAlpha * 0.65f
                            drawLine(
                                Color.White.copy(alpha = sparkleAlpha),
                                starCenter - Offset(sparkle, 0f),
                                starCenter + Offset(sparkle, 0f),
                                strokeWidth = 0.7.dp.toPx(),
                            )
                            drawLine(
                                Color.White.copy(alpha = sparkleAlpha),
                                starCenter - Offset(0f, sparkle),
                                starCenter + Offset(0f, sparkle),
                                strokeWidth = 0.7.dp.toPx(),
                            )
                        }
                    }
                }
            }
            // Tick dots show only when there are several stops and the handle is not at the end. A
            // dot at or left of the handle center is drawn in light blue.
            if (count > 1 && !isMaxEffort) {
                for (index in 0 until count) {
                    // Uses the same formula as handleX, so at an integer position the handle
                    // center sits exactly on its dot.
                    val x = radius + (size.width - diameter) * index / (count - 1)
                    drawCircle(
                        if (x <= handleX) Color(0xFF9BB4FF) else Color.White.copy(alpha = 0.7f),
                        radius = 4.5.dp.toPx(),
                        center = Offset(x, radius),
                    )
                }
            }
        }

        // The handle and its shadow are drawn after the clipPath block, so they are not clipped to
        // the track. The shadow is a faint circle 1.8dp larger and 1.8dp lower.
        drawCircle(
            Color.Black.copy(alpha = 0.1f),
            radius = handleRadius + 1.8.dp.toPx(),
            center = center + Offset(0f, 1.8.dp.toPx()),
        )
        // The handle radius is a fixed 28dp, whatever the track height.
        drawCircle(Color.White, handleRadius, center)
    }
}

/** One star of the effort track's decoration: position and size as fractions, and its twinkle phase. */
private data class GalaxyStar(val x: Float, val y: Float, val radius: Float, val phase: Float)
