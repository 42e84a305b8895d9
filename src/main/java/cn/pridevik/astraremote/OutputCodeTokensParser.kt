package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class OutputCodeTokensParser(
    private val text: String,
) {
    /**
     * The scope is unused; parsing runs in whatever context the caller launched this on.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<JsonColorToken> =
        JsonOutputSyntax.parse(text)
}
