package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class OutputBlocksTerminalParser(
    private val block: DesktopOutputBlock,
) {
    /**
     * The cast throws ClassCastException if the block is not a Code block, so callers must pass
     * only Code blocks.
     */
    suspend operator fun invoke(scope: CoroutineScope): TerminalOutput =
        TerminalParser.parse((block as DesktopOutputBlock.Code).text)
}
