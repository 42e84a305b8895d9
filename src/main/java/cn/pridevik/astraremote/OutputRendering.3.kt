package cn.pridevik.astraremote

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CommandOutputContent(item: ChatItem, modifier: Modifier = Modifier) {
    val (command, output) = commandOutputParts(item)
    // The command is parsed synchronously because it is short; the stripped text is what gets
    // displayed and copied, not the raw string.
    val cleanCommand = remember(command) { TerminalParser.parse(command).text }
    // Parsing output runs off the main thread and restarts whenever the output string changes;
    // until the first result arrives the value is null, so no output pane is drawn.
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
            Text(
                text = commandStatusLabel(item),
                modifier = Modifier.weight(1f),
                color = if (item.exitCode.let { it != null && it != 0 } || item.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
            item.durationMs?.let { duration ->
                // Seconds are shown with one truncated decimal digit
                Text(if (duration >= 1_000) "${duration / 1000}.${duration % 1000 / 100} s" else "$duration ms", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
            }
            OutputCopy(cleanCommand, "复制命令")
        }
        // A blank working directory is treated the same as a missing one.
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
        // An empty parse result draws no pane, so commands with no visible output show only the
        // header and command line.
        terminal?.takeIf { it.text.isNotEmpty() }?.let { parsed ->
            TerminalPane(parsed, "output:${item.stableKey}")
        }
    }
}
