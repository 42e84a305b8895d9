package cn.pridevik.astraremote

internal class OutputBlocksLambda(
    private val text: String,
    private val data: ToolOutputData,
) {
    /**
     * Parsing is delegated entirely; the block layout depends on the result format carried in
     * data.
     */
    suspend fun invoke(): List<DesktopOutputBlock> = DesktopOutputParser.parse(text, data.resultFormat)
}
