package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class OutputCodeTokensParser(
    private val text: String,
) : suspend CoroutineScope.() -> List<JsonColorToken> {
    /**
     * The scope is unused; parsing runs in whatever context the caller launched this on.
     */
    override suspend fun invoke(scope: CoroutineScope): List<JsonColorToken> =
        JsonOutputSyntax.parse(text)
}
