package cn.pridevik.astraremote

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FileDiffContent(
    path: String,
    diff: String,
    modifier: Modifier = Modifier
) {
    // The diff is parsed off the main thread; null until parsing is done.
    val diffState = produceState<ParsedDiff?>(null, diff) {
        value = withContext(Dispatchers.Default) { parseDiff(diff) }
    }
    // Keyed on path, so the page size persists across recomposition and saved state per file and
    // restarts at 250 for a different path.
    var visibleLines by rememberSaveable(path) { mutableIntStateOf(250) }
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
        // A blank diff shows only the header row and copy button, with no bordered body.
        if (diff.isBlank()) return@Column
        // Until parsing finishes, the header omits the +/− counts and no body is drawn.
        if (parsed == null) return@Column
        BoxWithConstraints(
            Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
        ) {
            DiffLines(path = path, diff = parsed, visibleLines = visibleLines)
        }
        // The more button appears only while lines are hidden; each tap reveals 250 more, and the
        // label counts what is still hidden, e.g. 600 lines with 250 shown reads 350.
        if (parsed.lines.size > visibleLines) {
            TextButton(onClick = { visibleLines += 250 }) { Text("显示后续差异 (${parsed.lines.size - visibleLines} 行)") }
        }
    }
}

fun commandOutputParts(item: ChatItem): Pair<String, String> {
    // Without an explicit command, the first line of text is the command, e.g. "ls\nout" gives
    // "ls" and "out".
    val command = item.command ?: item.text.substringBefore('\n')
    // Text with no newline gives an empty output rather than repeating the whole text.
    val output = item.outputText ?: item.text.substringAfter('\n', "")
    return command to output
}

fun commandStatusLabel(item: ChatItem): String = when {
    // In-progress statuses are checked first, so a running item never shows an exit code; an exit
    // code then outranks completed or failed.
    item.status in setOf("inProgress", "running", "pending", "started") -> "执行中"
    item.exitCode != null -> "退出代码 ${item.exitCode}"
    item.status == "completed" -> "已完成"
    item.status == "failed" -> "失败"
    item.status in setOf("interrupted", "cancelled") -> "已中断"
    else -> ""
}
