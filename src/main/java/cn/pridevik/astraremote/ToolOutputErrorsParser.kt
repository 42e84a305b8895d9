package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class ToolOutputErrorsParser(
    private val errors: String,
) {
    /**
     * The errors text goes through the general output parser, not a separate error format.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<DesktopOutputBlock> =
        DesktopOutputParser.parse(errors)
}
