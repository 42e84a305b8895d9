/*
 * Renders chat output in Compose: file diffs, shell command results, desktop output text and tool
 * call results, each with a copy button that puts its plain text on the clipboard. Costly parsing
 * of diffs, terminal text, desktop blocks and JSON tokens runs inside produceState, so each view
 * first composes with null or an empty list and recomposes once the result arrives. OutputBlocks
 * sends each parsed block to markdown, to OutputCodePane, or, for terminal-language blocks, to
 * TerminalPane. TerminalPane shares one scroll state among three effects that decide whether to
 * keep following new output.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A composable copy button that places the given text on the clipboard when pressed.
@Composable
private fun OutputCopy(text: String, label: String, modifier: Modifier = Modifier) {
    val clipboard = LocalClipboardManager.current
    // The lambda is remembered with clipboard and text as keys, so IconButton gets the same
    // onClick instance until one of them changes.
    val onCopy = remember(clipboard, text) {
        {
            clipboard.setText(AnnotatedString(text))
        }
    }
    // The button is 32 dp and the icon 15 dp; label serves only as the icon's content description.
    IconButton(
        onClick = onCopy,
        modifier = modifier.size(32.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = label,
            modifier = Modifier.size(15.dp),
        )
    }
}

/**
 * Shows a header with the path, added and removed counts and a copy button, then a bordered diff
 * body that pages its lines in steps of 250.
 */
@Composable
fun FileDiffContent(
    path: String,
    diff: String,
    modifier: Modifier = Modifier
) {
    // The diff is parsed off the main thread; null until parsing is done.
    val diffState = produceState<ParsedDiff?>(null, diff) {
        // produceState keeps its holder across key changes, so when diff changes the previous
        // parse stays on screen until the new one replaces it.
        value = parseFileDiff(diff)
    }
    // Saved across configuration changes and keyed on path, so a different file starts again at
    // 250 lines. The state object itself is handed to FileDiffBoxContent rather than its value.
    val visibleLinesState = rememberSaveable(path) { mutableIntStateOf(250) }
    var visibleLines by visibleLinesState
    val parsed = diffState.value
    Column(modifier.fillMaxWidth().testTag("diff:$path")) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SelectionContainer(Modifier.weight(1f)) {
                Text(text = path, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
            }
            if (parsed != null) {
                Text(text = "+${parsed.added}", color = Color(0xFF16804A), style = MaterialTheme.typography.labelSmall)
                Text(text = " −${parsed.removed}", color = Color(0xFFBC3F46), style = MaterialTheme.typography.labelSmall)
            }
            OutputCopy(diff, "复制文件差异")
        }
        // A blank diff shows only the header; before parsing finishes, the body and the counts are
        // also left out.
        if (diff.isBlank()) return@Column
        if (parsed == null) return@Column
        BoxWithConstraints(
            Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
        ) {
            FileDiffBoxContent(path = path, data = parsed, visibleLines = visibleLinesState)
        }
        // With 600 parsed lines the button offers 350 more; one press makes 500 visible (100
        // left), a second makes 750 and the button disappears.
        if (parsed.lines.size > visibleLines) {
            TextButton(onClick = { visibleLines += 250 }) { Text("显示后续差异 (${parsed.lines.size - visibleLines} 行)") }
        }
    }
}

/**
 * Prefers the explicit fields and otherwise splits text at its first newline. For text
 * "ls\nfoo\nbar" with no fields set this gives ("ls", "foo\nbar"); text without a newline gives an
 * empty output.
 */
fun commandOutputParts(item: ChatItem): Pair<String, String> {
    val command = item.command ?: item.text.substringBefore('\n')
    val output = item.outputText ?: item.text.substringAfter('\n', "")
    return command to output
}

/**
 * Branch order matters: a running status wins over any exit code, and an exit code, even 0, wins
 * over the completed and failed statuses. Status "completed" with exitCode 0 therefore shows the
 * exit code label; an unknown status with no exit code gives "".
 */
fun commandStatusLabel(item: ChatItem): String = when {
    item.status in setOf("inProgress", "running", "pending", "started") -> "执行中"
    item.exitCode != null -> "退出代码 ${item.exitCode}"
    item.status == "completed" -> "已完成"
    item.status == "failed" -> "失败"
    item.status in setOf("interrupted", "cancelled") -> "已中断"
    else -> ""
}

@Composable
fun CommandOutputContent(item: ChatItem, modifier: Modifier = Modifier) {
    val (command, output) = commandOutputParts(item)
    // Only the plain text of the parsed command is kept, so any styling runs in the command are
    // dropped; it is recomputed only when the command string changes.
    val cleanCommand = remember(command) { TerminalParser.parse(command).text }
    // Parsed on Dispatchers.Default; stays null until the first parse completes, which keeps the
    // output pane hidden until then.
    val terminal by produceState<TerminalOutput?>(initialValue = null, key1 = output) {
        value = withContext(Dispatchers.Default) { TerminalParser.parse(output) }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("command:${item.stableKey}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The label uses the error colour for a nonzero exit code or a failed status; a null
            // or zero exit code uses the secondary colour.
            Text(
                text = commandStatusLabel(item),
                modifier = Modifier.weight(1f),
                color = if (item.exitCode.let { it != null && it != 0 } || item.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
            // 12345 ms shows as "12.3 s", 1000 as "1.0 s" and 999 as "999 ms".
            item.durationMs?.let { duration ->
                // Seconds are shown with one truncated decimal digit
                Text(if (duration >= 1_000) "${duration / 1000}.${duration % 1000 / 100} s" else "$duration ms", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
            }
            OutputCopy(cleanCommand, "复制命令")
        }
        // The working directory row appears only for a non-blank cwd, and scrolls sideways so a
        // long path stays on one line.
        item.cwd?.takeIf(String::isNotBlank)?.let { cwd ->
            SelectionContainer {
                Text(
                    cwd,
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    color = MaterialTheme.colorScheme.secondary,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                )
            }
        }
        SelectionContainer {
            Text(
                cleanCommand,
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 3.dp),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
        // The pane is omitted both while parsing and when the parsed text is empty.
        terminal?.takeIf { it.text.isNotEmpty() }?.let { parsed ->
            TerminalPane(parsed, "output:${item.stableKey}")
        }
    }
}

// Terminal output surface with styled text and a copy header; it keeps following
// new output until the user scrolls away from the end.
@Composable
private fun TerminalPane(
    output: TerminalOutput,
    tag: String,
) {
    // This one scroll state drives all three effects below: two recompute the follow and drag
    // flags, and the third scrolls.
    val scrollState = rememberScrollState()
    // rememberUpdatedState lets the long-running scroll effect read the current motion setting
    // without restarting.
    val motionEnabled = rememberUpdatedState(appMotionEnabled())
    var autoFollowOutput by remember { mutableStateOf(true) }
    var userDraggingOutput by remember { mutableStateOf(false) }

    // A drag turns following off; when it stops or is cancelled, following turns back on only if
    // the view sits within 4 px of the end. With maxValue 1000, value 997 passes (997 >= 996) and
    // 990 does not; coerceAtLeast(0) makes the threshold 0 when maxValue is below 4.
    LaunchedEffect(scrollState) {
        scrollState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> {
                    userDraggingOutput = true
                    autoFollowOutput = false
                }
                is DragInteraction.Stop,
                is DragInteraction.Cancel -> {
                    userDraggingOutput = false
                    autoFollowOutput =
                        scrollState.value >= (scrollState.maxValue - 4).coerceAtLeast(0)
                }
            }
        }
    }
    // Also covers flings and programmatic scrolls: while any scroll runs, following is off, and
    // when it stops the drag flag is cleared and following follows whether the view ended at the
    // bottom. An auto-scroll that ends at maxValue thus switches following back on.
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
                if (inProgress) {
                    autoFollowOutput = false
                } else {
                    userDraggingOutput = false
                    autoFollowOutput = atEnd
                }
            }
    }
    // Emits when the content grows, following toggles or a drag ends, and scrolls to the new end
    // only when following, not dragging and the content actually overflows.
    LaunchedEffect(scrollState) {
        snapshotFlow {
            Triple(scrollState.maxValue, autoFollowOutput, userDraggingOutput)
        }
            .distinctUntilChanged()
            .collect { (max, follow, dragging) ->
                if (follow && max > 0 && !dragging) {
                    // Scrolling runs in a child coroutine so the collector keeps receiving new
                    // values while an animation is in progress.
                    launch {
                        if (motionEnabled.value) scrollState.animateScrollTo(max)
                        else scrollState.scrollTo(max)
                    }
                }
            }
    }

    // Rebuilt only when output changes. Each run styles its start to end range; a missing
    // foreground falls back to the pane's content colour, a faint run gets alpha 0.65, and a
    // missing background is left unspecified.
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
            // TerminalPaneLineContent returns a composable lambda that is invoked at once, and it
            // gets the same scrollState the effects above observe.
            SelectionContainer { TerminalPaneLineContent(scrollState, tag, rendered)() }
        }
    }
}

/**
 * Parses source into blocks using format, where null becomes an empty string. The copy button
 * copies every block's text joined by blank lines, so it copies "" until parsing finishes. onCopy
 * is passed to OutputBlocks as its link callback.
 */
@Composable
fun DesktopOutputContent(
    source: String,
    format: String? = null,
    modifier: Modifier = Modifier,
    onCopy: (String) -> Unit = {},
) {
    // Blocks are built off the main thread and start out empty.
    val blocks by produceState(initialValue = emptyList<DesktopOutputBlock>(), source, format) {
        value = parseDesktopOutput(source, format.orEmpty())
    }
    Column(
        modifier
            .fillMaxWidth()
            .testTag("desktop_output"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            OutputCopy(blocks.joinToString("\n\n") { it.text }, "复制桌面输出")
        }
        OutputBlocks(blocks, onCopy)
    }
}

// 消息输出渲染
@Composable
private fun OutputBlocks(
    blocks: List<DesktopOutputBlock>,
    onLinkClick: (String) -> Unit
) {
    // The index goes into the terminal pane's tag so that terminal blocks in one list get distinct
    // tags.
    blocks.forEachIndexed { index, block ->
        when (block) {
            is DesktopOutputBlock.Prose -> MarkdownContent(block.text, onArtifact = onLinkClick)
            is DesktopOutputBlock.Json -> OutputCodePane(block.text, "json")
            is DesktopOutputBlock.Code -> {
                // Only the exact language "terminal" gets a terminal pane; any other language,
                // including an empty one, goes to the code pane.
                if (block.language == "terminal") {
                    // Terminal output is built on a background dispatcher; nothing is drawn until it is ready.
                    val parsed by produceState<TerminalOutput?>(null, block.text) {
                        // Keyed on the block text, so a changed block is parsed again while the
                        // previous result stays visible.
                        value = withContext(Dispatchers.Default) { TerminalParser.parse(block.text) }
                    }
                    parsed?.let { output ->
                        TerminalPane(output, "tool_terminal:$index")
                    }
                } else {
                    OutputCodePane(block.text, block.language)
                }
            }
        }
    }
}

/**
 * Arguments, result and error are each parsed on Dispatchers.Default into blocks and become an
 * empty list when absent. The sections appear in this order: status row, arguments, error, result
 * or a placeholder, then a toggle for the raw details.
 */
@Composable
fun ToolOutputContent(
    item: ChatItem,
    data: ToolOutputData,
    modifier: Modifier = Modifier,
    onBlockClick: (String) -> Unit = {},
    onRawToggle: () -> Unit = {},
) {
    val arguments =
        produceState(emptyList<DesktopOutputBlock>(), data.arguments) {
            value =
                data.arguments?.let { arguments ->
                    withContext(Dispatchers.Default) {
                        // The blocks come entirely from the arguments string.
                        ToolOutputData.argumentBlocks(arguments)
                    }
                }.orEmpty()
        }
    // Keyed on both result and resultFormat, so a change in format alone also triggers a new
    // parse.
    val result =
        produceState(
            emptyList<DesktopOutputBlock>(),
            data.result,
            data.resultFormat,
        ) {
            value =
                data.result?.let { result ->
                    withContext(Dispatchers.Default) {
                        // The block layout depends on the result format carried in data.
                        DesktopOutputParser.parse(result, data.resultFormat)
                    }
                }.orEmpty()
        }
    val error =
        produceState(emptyList<DesktopOutputBlock>(), data.error) {
            value =
                data.error?.let { error ->
                    withContext(Dispatchers.Default) {
                        // Error text is parsed without a format argument, unlike the result.
                        DesktopOutputParser.parse(error)
                    }
                }.orEmpty()
        }
    // Keyed on the item's stable key, so each item keeps its own expanded state across
    // configuration changes.
    val rawExpanded =
        rememberSaveable(item.stableKey) { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth().testTag("tool_output:${item.stableKey}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The failed flag is checked first; otherwise any nonzero exit code also shows in the
        // error colour.
        val statusColor =
            when {
                data.failed -> MaterialTheme.colorScheme.error
                data.exitCode != null && data.exitCode != 0 ->
                    MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.secondary
            }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                toolOutputStatus(item, data),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = statusColor,
            )
            // Same truncating format as command output: 2345 ms shows as "2.3 s".
            data.durationMs?.let {
                Text(
                    if (it >= 1_000) "${it / 1_000}.${it % 1_000 / 100} s" else "$it ms",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The copy button appears only once the result has parsed into at least one block.
            if (result.value.isNotEmpty()) {
                OutputCopy(result.value.joinToString("\n\n") { it.text }, "复制工具结果")
            }
        }
        if (arguments.value.isNotEmpty()) {
            Text(
                "调用参数",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            OutputBlocks(arguments.value, onBlockClick)
        }
        if (error.value.isNotEmpty()) {
            Text(
                "错误",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
            )
            OutputBlocks(error.value, onBlockClick)
        }
        // The placeholder appears only when both result and error are null. A result that parses
        // to no blocks shows neither section nor placeholder, and the running text is chosen when
        // toolOutputStatus returns the same label commandStatusLabel uses for in-progress items.
        if (result.value.isNotEmpty()) {
            Text(
                "结果",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            OutputBlocks(result.value, onBlockClick)
        } else if (data.result == null && data.error == null) {
            Text(
                if (toolOutputStatus(item, data) == "执行中") "等待结果…" else "未返回内容",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The raw toggle exists only for non-blank raw text; onRawToggle is called before the
        // local expanded flag flips.
        if (data.raw.isNotBlank()) {
            TextButton(
                onClick = {
                    onRawToggle()
                    rawExpanded.value = !rawExpanded.value
                },
                modifier =
                    Modifier.semantics {
                        // The accessibility description tracks the expanded state, so it always
                        // names the action the next press will perform.
                        contentDescription =
                            if (rawExpanded.value) {
                                "收起原始详情"
                            } else {
                                "展开原始详情"
                            }
                    },
            ) { Text(if (rawExpanded.value) "收起原始详情" else "原始详情") }
            DisclosureContent(expanded = rawExpanded.value) {
                Box(
                    modifier = Modifier.testTag("tool_raw:${item.stableKey}"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Raw text counts as JSON when its first non-whitespace character is { or [. "
                    // [1,2]" gets the json label and colouring; "error: x" gets an empty label.
                    OutputCodePane(
                        text = data.raw,
                        language =
                            if (data.raw.trimStart().startsWith("{") ||
                                data.raw.trimStart().startsWith(
                                    "[",
                                )
                            ) {
                                "json"
                            } else {
                                ""
                            },
                    )
                }
            }
        }
    }
}

// Code block pane with a language label, a copy button and, for JSON, token colouring
// computed off the main thread.
@Composable
private fun OutputCodePane(text: String, language: String) {
    val colors = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()
    // Only JSON is tokenized, on Dispatchers.Default; every other language gets no tokens.
    val tokens by produceState(
        initialValue = emptyList<JsonColorToken>(),
        text,
        language,
    ) {
        value = if (language != "json") {
            emptyList()
        } else {
            withContext(Dispatchers.Default) { JsonOutputSyntax.parse(text) }
        }
    }
    // dark is a key, so the token colours switch when the system theme changes.
    val annotated = remember(tokens, text, dark) {
        buildAnnotatedString {
            append(text)
            if (language == "json") {
                tokens.forEach { token ->
                    val color = when (token.kind) {
                        // Each token kind has one colour for the dark theme and one for the light
                        // theme.
                        JsonTokenKind.KEY -> Color(if (dark) 0xFFA5C6FFL else 0xFF235BB5L)
                        JsonTokenKind.STRING -> Color(if (dark) 0xFFA3E6B8L else 0xFF20744BL)
                        JsonTokenKind.LITERAL -> Color(if (dark) 0xFFE2B7FFL else 0xFF8950B5L)
                        JsonTokenKind.NUMBER -> Color(if (dark) 0xFFFFDC91L else 0xFF9C5A20L)
                    }
                    // When text changes, the tokens of the previous text stay until the new parse
                    // arrives, so any token ending past the new text's length is skipped rather
                    // than styled out of range.
                    if (token.end <= length) addStyle(SpanStyle(color = color), token.start, token.end)
                }
            }
        }
    }
    // The pane uses the theme's surfaceVariant at half opacity, unlike the fixed colours of the
    // terminal pane.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(9.dp), color = colors.surfaceVariant.copy(alpha = 0.5f)) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    language,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.secondary,
                )
                OutputCopy(text, "复制代码")
            }
            // The whole code text can be selected; unlike the terminal pane it has no scroll
            // container, so long lines wrap.
            SelectionContainer { Text(annotated) }
        }
    }
}
