package cn.pridevik.astraremote

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// Terminal output surface with styled text and a copy header; it keeps following
// new output until the user scrolls away from the end.
@Composable
private fun TerminalPane(
    output: TerminalOutput,
    tag: String,
) {
    val scrollState = rememberScrollState()
    // Read through updated state so a change to the motion setting applies without restarting the
    // effect.
    val motionEnabled = rememberUpdatedState(appMotionEnabled())
    var autoFollowOutput by remember { mutableStateOf(true) }
    var userDraggingOutput by remember { mutableStateOf(false) }

    LaunchedEffect(scrollState) {
        // Direct touch drags are tracked here so following stops the moment the user grabs the
        // text, before any scroll offset changes.
        scrollState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> {
                    userDraggingOutput = true
                    autoFollowOutput = false
                }
                is DragInteraction.Stop,
                is DragInteraction.Cancel -> {
                    userDraggingOutput = false
                    // Releasing a drag re-enables following only if the view was left within 4 px
                    // of the end; when the content is shorter than the viewport the limit is
                    // clamped to 0, so any position counts as the end.
                    autoFollowOutput =
                        scrollState.value >= (scrollState.maxValue - 4).coerceAtLeast(0)
                }
            }
        }
    }
    LaunchedEffect(scrollState) {
        snapshotFlow {
            Triple(
                scrollState.isScrollInProgress,
                scrollState.value,
                scrollState.maxValue,
            )
        }
            .distinctUntilChanged()
            .collect { (inProgress, value, max) ->
                val atEnd = value >= (max - 4).coerceAtLeast(0)
                // Any scroll in progress, including fling and programmatic animation, suspends
                // following; once it settles, following resumes exactly when the final position is
                // at the end.
                if (inProgress) {
                    autoFollowOutput = false
                } else {
                    // A settled scroll also clears the drag flag, in case a drag ended without its
                    // Stop or Cancel interaction being seen.
                    userDraggingOutput = false
                    autoFollowOutput = atEnd
                }
            }
    }
    // Keying on maxValue makes newly appended output (which grows maxValue) trigger a jump to the
    // end, while the follow and drag flags gate it.
    LaunchedEffect(scrollState) {
        snapshotFlow {
            Triple(scrollState.maxValue, autoFollowOutput, userDraggingOutput)
        }
            .distinctUntilChanged()
            .collect { (max, follow, dragging) ->
                if (follow && max > 0 && !dragging) {
                    // The scroll runs in a child coroutine so collection keeps going while an
                    // animation is in flight.
                    launch {
                        if (motionEnabled.value) scrollState.animateScrollTo(max)
                        else scrollState.scrollTo(max)
                    }
                }
            }
    }

    // Rebuilt only when the output object changes; each run styles the range [start, end) of
    // output.text, so those offsets must lie within the text.
    val rendered = remember(output) {
        buildAnnotatedString {
            append(output.text)
            output.runs.forEach { run ->
                addStyle(
                    SpanStyle(
                        color = (run.style.foreground?.let(::Color) ?: Color(0xFFE2E8F0)).copy(
                            alpha = if (run.style.faint) 0.65f else 1f,
                        ),
                        background = run.style.background?.let(::Color) ?: Color.Unspecified,
                        fontWeight = if (run.style.bold) FontWeight.Bold else null,
                        fontStyle = if (run.style.italic) FontStyle.Italic else null,
                        textDecoration = if (run.style.underline) TextDecoration.Underline else null,
                    ),
                    start = run.start,
                    end = run.end,
                )
            }
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(9.dp),
        color = Color(0xFF18202C),
        contentColor = Color(0xFFE2E8F0),
    ) {
        Column {
            Row(Modifier.fillMaxWidth().padding(start = 11.dp, end = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "输出",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFFA2ADBF),
                )
                OutputCopy(output.text, "复制命令输出")
            }
            SelectionContainer {
                Text(
                    rendered,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 12.dp)
                        .testTag(tag)
                        .focusProperties { canFocus = false },
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
