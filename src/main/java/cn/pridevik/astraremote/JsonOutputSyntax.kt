/*
 * Finds key, string, literal and number spans in JSON text with a single regex and returns them in
 * match order. It does not parse, so malformed text still yields whatever spans match.
 */
package cn.pridevik.astraremote

object JsonOutputSyntax {
    /**
     * Group 1 is a quoted string followed by a colon, so it is tried before group 2, and escaped
     * quotes stay inside the string.
     */
    private val tokens = Regex(
        """("(?:\\.|[^"\\])*"(?=\s*:))|("(?:\\.|[^"\\])*")|(\b(?:true|false|null)\b)|(-?\d+(?:\.\d+)?(?:[eE][+-]?\d+)?)""",
    )

    fun parse(text: String): List<JsonColorToken> =
        tokens.findAll(text).map { match ->
            JsonColorToken(
                match.range.first,
                match.range.last + 1,
                when {
                    match.groups[1] != null -> JsonTokenKind.KEY
                    match.groups[2] != null -> JsonTokenKind.STRING
                    match.groups[3] != null -> JsonTokenKind.LITERAL
                    else -> JsonTokenKind.NUMBER
                },
            )
        }.toList()
}
