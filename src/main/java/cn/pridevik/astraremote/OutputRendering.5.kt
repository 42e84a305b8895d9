package cn.pridevik.astraremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DesktopOutputContent(
    source: String,
    format: String? = null,
    modifier: Modifier = Modifier,
    onCopy: (String) -> Unit = {},
) {
    // Blocks are built off the main thread and start out empty.
    val blocks by produceState(initialValue = emptyList<DesktopOutputBlock>(), source, format) {
        // Keys are source and format, so any change to either cancels this build and starts a new
        // one. Until the new result lands, the previous blocks stay shown.
        value = withContext(Dispatchers.Default) { buildBlocks(source, format) }
    }
    Column(
        modifier
            .fillMaxWidth()
            .testTag("desktop_output"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The copy text is the block texts joined by blank lines. Before the first build
            // finishes it is an empty string.
            OutputCopy(blocks.joinToString("\n\n") { it.text }, "复制桌面输出")
        }
        // The per-block copy action goes through onCopy.
        OutputBlocks(blocks, onCopy)
    }
}
