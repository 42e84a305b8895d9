package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class ToolOutputArgumentsParser(
    private val arguments: String,
) {
    /**
     * The scope is unused; the blocks come entirely from the arguments string.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<DesktopOutputBlock> =
        ToolOutputData.argumentBlocks(arguments)
}
