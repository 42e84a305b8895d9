/*
 * Renders Markdown text as Compose UI. MarkdownContent parses the text into MarkdownBlock values
 * on a background dispatcher, then passes them to MarkdownBlocks, which walks them and recurses
 * into quotes and list items with a growing depth. Inline runs in prose and in table cells become
 * one AnnotatedString per paragraph or cell. Web links open through the platform URI handler,
 * while artifact links call the onArtifact callback threaded down from the top. Code blocks get a
 * copy header, and tables become a horizontally scrollable grid. One SelectionContainer wraps
 * everything, so a selection can cross block boundaries.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MarkdownContent(
    text: String,
    modifier: Modifier = Modifier,
    onArtifact: (String) -> Unit = {},
) {
    // Show the raw text until parsing on a background dispatcher finishes.
    val blocks by produceState<List<MarkdownBlock>>(
        initialValue = listOf(MarkdownBlock.Plain(text)),
        key1 = text,
    ) {
        // key1 = text relaunches this producer for each new text and cancels a parse that has not
        // finished; the result replaces the state only when the parse completes.
        value = withContext(Dispatchers.Default) { MarkdownParser.parse(text) }
    }
    // A single container lets one drag select across paragraphs, lists and tables; code block
    // headers opt out with DisableSelection.
    SelectionContainer(modifier = modifier) {
        MarkdownBlocks(blocks = blocks, onArtifact = onArtifact, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Renders each block in order with 10dp between them. depth counts how many quotes and list items
 * enclose this call; only the quote indent reads it.
 */
@Composable
private fun MarkdownBlocks(
    blocks: List<MarkdownBlock>,
    onArtifact: (String) -> Unit,
    modifier: Modifier = Modifier,
    depth: Int = 0,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Plain -> Text(
                    block.text,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 24.sp,
                )

                is MarkdownBlock.Prose -> InlineText(
                    runs = block.runs,
                    onArtifact = onArtifact,
                    style = when (block.heading) {
                        // Heading levels map to shrinking type styles. Level 0, or any value
                        // outside 1..6 such as 7, falls through to body text with a 24sp line
                        // height.
                        1 -> MaterialTheme.typography.headlineSmall
                        2 -> MaterialTheme.typography.titleLarge
                        3 -> MaterialTheme.typography.titleMedium
                        in 4..6 -> MaterialTheme.typography.titleSmall
                        else -> MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp)
                    }.let {
                        // Only real headings are made SemiBold. For example, heading 5 becomes
                        // titleSmall SemiBold, while heading 0 keeps the body style's own weight.
                        if (block.heading > 0) it.copy(fontWeight = FontWeight.SemiBold) else it
                    },
                )

                is MarkdownBlock.CodeBlock -> MarkdownCode(block)

                is MarkdownBlock.Quote -> Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                    // The Row's IntrinsicSize.Min height gives this 3dp bar's fillMaxHeight a
                    // bound, so the bar stretches to the height of the quoted content.
                    Box(
                        Modifier.width(3.dp).fillMaxHeight()
                            .background(MaterialTheme.colorScheme.outlineVariant),
                    )
                    // Deeply nested quotes get a smaller indent.
                    MarkdownBlocks(
                        blocks = block.blocks,
                        onArtifact = onArtifact,
                        modifier = Modifier.weight(1f).padding(start = if (depth < 6) 12.dp else 2.dp),
                        depth = depth + 1,
                    )
                }

                is MarkdownBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // An ordered list numbers from block.start plus the item index, so start 3
                    // gives "3.", "4.", "5.". A null start puts a bullet on every item.
                    block.items.forEachIndexed { index, item ->
                        Row(Modifier.fillMaxWidth()) {
                            // The 24dp minimum width lines up the bodies of bullets and short
                            // numbers, and wider numbers simply grow the marker.
                            Text(
                                text = block.start?.let { "${it.toLong() + index}." } ?: "•",
                                modifier = Modifier.widthIn(min = 24.dp).padding(end = 8.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                lineHeight = 24.sp,
                            )
                            // Each item is its own block list, drawn recursively in the space left
                            // by the marker.
                            MarkdownBlocks(
                                blocks = item,
                                onArtifact = onArtifact,
                                modifier = Modifier.weight(1f),
                                depth = depth + 1,
                            )
                        }
                    }
                }

                is MarkdownBlock.Table -> MarkdownTable(block, onArtifact)
                // Rule carries no data, so it is matched as a single value rather than by type.
                MarkdownBlock.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp))
            }
        }
    }
}

/**
 * Builds one AnnotatedString from the runs, giving each run its own style span and an optional
 * link span over the same character range.
 */
@Composable
private fun InlineText(
    runs: List<MarkdownRun>,
    onArtifact: (String) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp),
    textAlign: TextAlign = TextAlign.Start,
) {
    val uriHandler = LocalUriHandler.current
    val colors = MaterialTheme.colorScheme
    // The AnnotatedString below is remembered without onArtifact as a key, so its click listeners
    // read through this state to call the latest callback rather than the one captured when the
    // string was built.
    val latestArtifact by rememberUpdatedState(onArtifact)
    // Rebuilt only when the runs, the theme colors or the URI handler change.
    val annotated = remember(runs, colors, uriHandler) {
        buildAnnotatedString {
            runs.forEach { run ->
                val start = length
                append(run.text)
                // A run with empty text adds nothing, so it is skipped rather than given
                // zero-length style or link spans.
                if (length == start) return@forEach
                // Null fields and Color.Unspecified leave the outer TextStyle in force. A run that
                // is both bold and code becomes bold monospace on a surfaceVariant background.
                addStyle(
                    SpanStyle(
                        fontWeight = if (run.bold) FontWeight.Bold else null,
                        fontStyle = if (run.italic) FontStyle.Italic else null,
                        fontFamily = if (run.code) FontFamily.Monospace else null,
                        background = if (run.code) colors.surfaceVariant else Color.Unspecified,
                        textDecoration = if (run.strike) TextDecoration.LineThrough else null,
                    ),
                    start,
                    length,
                )
                // Link styles replace the run's decoration, so a struck-through link combines
                // underline with line-through to keep both. Any exception from openUri is caught
                // by runCatching and discarded.
                when (val target = run.target) {
                    is MarkdownTarget.Web -> addLink(
                        LinkAnnotation.Clickable(
                            tag = target.url,
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = colors.primary,
                                    textDecoration = if (run.strike) {
                                        TextDecoration.combine(
                                            listOf(TextDecoration.Underline, TextDecoration.LineThrough),
                                        )
                                    } else {
                                        TextDecoration.Underline
                                    },
                                ),
                            ),
                            linkInteractionListener = { runCatching { uriHandler.openUri(target.url) } },
                        ),
                        start,
                        length,
                    )

                    is MarkdownTarget.Artifact -> addLink(
                        LinkAnnotation.Clickable(
                            tag = target.path,
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = colors.primary,
                                    textDecoration = if (run.strike) {
                                        TextDecoration.combine(
                                            listOf(TextDecoration.Underline, TextDecoration.LineThrough),
                                        )
                                    } else {
                                        TextDecoration.Underline
                                    },
                                ),
                            ),
                            linkInteractionListener = { latestArtifact(target.path) },
                        ),
                        start,
                        length,
                    )

                    // Runs without a target stay plain styled text.
                    null -> Unit
                }
            }
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        style = style,
        textAlign = textAlign,
    )
}

/**
 * The code block's header: its language and a copy button that reads "已复制" once used.
 */
@Composable
private fun MarkdownCodeCopy(
    block: MarkdownBlock.CodeBlock,
    clipboard: ClipboardManager,
    copied: Boolean,
    onCopied: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = block.language,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 14.dp),
        )
        // Copies the block's raw text, then tells the caller so the label can switch.
        TextButton(onClick = {
            clipboard.setText(AnnotatedString(block.text))
            onCopied()
        }) { Text(if (copied) "已复制" else "复制") }
    }
}

@Composable
private fun MarkdownCode(block: MarkdownBlock.CodeBlock) {
    val clipboard = LocalClipboardManager.current
    // Keyed on the code text, so new code content resets the label to "复制". Otherwise it stays
    // "已复制" for as long as this composable stays in the composition.
    var copied by remember(block.text) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column {
            // Keeps the language label and the button text out of the surrounding selection, so a
            // selection across the block picks up only the code.
            DisableSelection {
                MarkdownCodeCopy(block, clipboard, copied, onCopied = { copied = true })
            }
            // Horizontal scrolling gives the Text an unbounded width, so long code lines scroll
            // instead of wrapping.
            Box(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
            ) {
                Text(
                    text = block.text,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 20.sp,
                    ),
                )
            }
        }
    }
}

@Composable
private fun MarkdownTable(
    block: MarkdownBlock.Table,
    onArtifact: (String) -> Unit,
) {
    // The widest row sets the column count, and rows with fewer cells are padded with blanks. A
    // table with no rows draws nothing.
    val columns = block.rows.maxOfOrNull { it.size } ?: return
    // Each column is sized by its longest cell text, clamped to a sane range.
    val widths = remember(block) {
        // Cell length is the summed text length of its runs, and a missing cell counts as 0. A
        // longest cell of 10 characters gives 94, raised to 132dp; 20 gives 164dp; 40 gives 304,
        // capped at 280dp.
        List(columns) { column ->
            val characters = block.rows.maxOf { row -> row.getOrNull(column)?.let { cell -> cell.runs.sumOf { it.text.length } } ?: 0 }
            (24 + characters * 7).coerceIn(132, 280).dp
        }
    }
    // The summed widths give the grid a fixed width inside the scroll area, so the border and the
    // row dividers span every column.
    val contentWidth = widths.fold(0.dp) { total, value -> total + value }
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        Column(
            modifier = Modifier.width(contentWidth)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
        ) {
            block.rows.forEachIndexed { rowIndex, row ->
                Row {
                    // Iterating to the full column count keeps short rows aligned with the grid by
                    // filling their missing cells with empty text.
                    repeat(columns) { column ->
                        val cell = row.getOrNull(column)
                        // Header cells are shaded and set SemiBold; other cells stay transparent.
                        Box(
                            modifier = Modifier.width(widths[column])
                                .background(
                                    if (cell?.header == true) MaterialTheme.colorScheme.surfaceContainer
                                    else Color.Transparent,
                                )
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        ) {
                            // A missing cell renders as empty text, so it still takes up its
                            // column width.
                            InlineText(
                                runs = cell?.runs.orEmpty(),
                                onArtifact = onArtifact,
                                modifier = Modifier.fillMaxWidth(),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontWeight = if (cell?.header == true) FontWeight.SemiBold else FontWeight.Normal,
                                ),
                                textAlign = when (cell?.alignment) {
                                    // CENTER and RIGHT map to Center and End. Every other value,
                                    // including null for a missing cell, starts the text at the
                                    // leading edge.
                                    MarkdownAlignment.CENTER -> TextAlign.Center
                                    MarkdownAlignment.RIGHT -> TextAlign.End
                                    else -> TextAlign.Start
                                },
                            )
                        }
                    }
                }
                // Dividers go only between rows, because the outer border already closes the last
                // row.
                if (rowIndex < block.rows.lastIndex) HorizontalDivider()
            }
        }
    }
}
