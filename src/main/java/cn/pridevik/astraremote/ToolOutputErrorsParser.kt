package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class ToolOutputErrorsParser(
    private val errors: String,
) : suspend CoroutineScope.() -> List<DesktopOutputBlock> {
    /**
     * The errors text goes through the general output parser, not a separate error format.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DesktopOutputBlock> =
        DesktopOutputParser.parse(errors)
}
