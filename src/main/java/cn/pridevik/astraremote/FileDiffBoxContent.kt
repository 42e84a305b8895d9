/*
 * Renders a parsed diff as a selectable, horizontally scrollable list of rows, one per diff line,
 * up to the count held in visibleLines. Each row shows the old and new line numbers in gutters
 * with a minimum width, then the line text, with background and text colors chosen by line kind.
 * The caller owns visibleLines; its value is read during composition, so raising it recomposes the
 * list and reveals more lines. Running inside BoxWithConstraintsScope supplies maxWidth, which
 * lets the content be at least as wide as the viewport.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.FileDiffBoxContent(
    path: String,
    data: ParsedDiff,
    visibleLines: MutableIntState,
) {
    // Wrapping the whole column lets one drag select text across rows, including the line-number
    // gutters.
    SelectionContainer {
        // Lines never wrap, so the column scrolls sideways. Its minimum width of maxWidth makes
        // each fillMaxWidth row, and its background, span at least the visible area even when
        // every line is short. The tag embeds the path so each file's diff can be found on its
        // own.
        Column(
            modifier =
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .widthIn(min = maxWidth)
                    .padding(vertical = 5.dp)
                    .testTag("diff_lines:$path"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first visibleLines lines of the diff are rendered.
            data.lines.take(visibleLines.intValue).forEach { line ->
                val bg =
                    when (line.kind) {
                        // Addition and deletion colors are fixed literals, not theme colors. Hunk
                        // lines use a translucent theme color, and HEADER, NOTE and every other
                        // kind get no fill.
                        DiffLineKind.ADDITION -> Color(0xFFE7F6EC)
                        DiffLineKind.DELETION -> Color(0xFFFFECEC)
                        DiffLineKind.HUNK -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.6f)
                        else -> Color.Transparent
                    }
                val textColor =
                    when (line.kind) {
                        DiffLineKind.ADDITION -> Color(0xFF145B34)
                        DiffLineKind.DELETION -> Color(0xFF912F36)
                        DiffLineKind.HEADER, DiffLineKind.NOTE -> MaterialTheme.colorScheme.secondary
                        else -> MaterialTheme.colorScheme.onSurface
                    }

                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(bg)
                            .padding(horizontal = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null line number renders as empty text, while the 32dp minimum keeps both
                    // gutters aligned from row to row. The shared 20sp line height keeps the 10sp
                    // numbers level with the 12sp line text.
                    Text(
                        text = line.oldLine?.toString().orEmpty(),
                        modifier = Modifier.widthIn(min = 32.dp).padding(end = 5.dp),
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        softWrap = false,
                        textAlign = TextAlign.End,
                        lineHeight = 20.sp,
                    )
                    Text(
                        text = line.newLine?.toString().orEmpty(),
                        modifier = Modifier.widthIn(min = 32.dp).padding(end = 9.dp),
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        softWrap = false,
                        textAlign = TextAlign.End,
                        lineHeight = 20.sp,
                    )
                    Text(
                        text = line.text,
                        color = textColor,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        softWrap = false,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}
