package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class ToolOutputArgumentsParser(
    private val arguments: String,
) : suspend CoroutineScope.() -> List<DesktopOutputBlock> {
    /**
     * The scope is unused; the blocks come entirely from the arguments string.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DesktopOutputBlock> =
        ToolOutputData.argumentBlocks(arguments)
}
