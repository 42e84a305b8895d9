package cn.pridevik.astraremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 消息输出渲染
@Composable
private fun OutputBlocks(
    blocks: List<DesktopOutputBlock>,
    onLinkClick: (String) -> Unit
) {
    // The block index is part of the terminal pane key, so reordering blocks changes which key
    // each pane gets.
    blocks.forEachIndexed { index, block ->
        when (block) {
            is DesktopOutputBlock.Prose -> MarkdownContent(block.text, onLinkClick = onLinkClick)
            is DesktopOutputBlock.Json -> OutputCodePane(block.text, "json")
            is DesktopOutputBlock.Code -> {
                // Only the exact language tag "terminal" goes to the terminal renderer. Every
                // other tag, including an empty one, is drawn as a plain code pane.
                if (block.language == "terminal") {
                    // Terminal output is built on a background dispatcher; nothing is drawn until it is ready.
                    val parsed by produceState<TerminalOutput?>(null, block.text) {
                        value = withContext(Dispatchers.Default) { terminalOutputOf(block) }
                    }
                    // Until the background parse finishes, parsed is null and nothing is drawn for
                    // this block. A change to block.text resets parsed to null, so the pane
                    // disappears until the new parse is done.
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
