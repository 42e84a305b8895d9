/*
 * Walks the text with one shared cursor, index, which each helper advances past what it accepts.
 * value looks at the next non-space character and hands off to string, object or array parsing,
 * recursing for nested members, or else tries literals and numbers. valid then requires that only
 * whitespace remains. Helpers return false on the first mismatch.
 */
package cn.pridevik.astraremote

// Checks that a text is syntactically valid JSON without building any values.
internal class QuestionJsonSyntax(private val text: String) {
    private var index = 0

    private fun whitespace() {
        while (index < text.length && text[index] in " \t\r\n") index++
    }

    private fun take(character: Char): Boolean {
        whitespace()
        if (index >= text.length || text[index] != character) return false
        index++
        return true
    }

    private fun string(): Boolean {
        if (!take('"')) return false
        while (index < text.length) {
            val character = text[index++]
            if (character == '"') return true
            // Raw control characters below a space must be escaped inside strings.
            if (character < ' ') return false
            if (character != '\\') continue
            if (index == text.length) return false
            when (text[index++]) {
                '"', '/', '\\', 'b', 'f', 'n', 'r', 't' -> Unit
                'u' -> {
                    if (index + 4 > text.length) return false
                    if (!text.substring(index, index + 4).all { it.digitToIntOrNull(16) != null }) return false
                    index += 4
                }
                else -> return false
            }
        }
        return false
    }

    private fun value(depth: Int): Boolean {
        whitespace()
        // Nesting past 64 levels is refused, which also bounds the recursion.
        if (depth > 64 || index == text.length) return false
        when (text[index]) {
            '"' -> return string()
            '{' -> {
                index++
                if (take('}')) return true
                while (true) {
                    if (!string() || !take(':') || !value(depth + 1)) return false
                    if (take('}')) return true
                    if (!take(',')) return false
                }
            }
            '[' -> {
                index++
                if (take(']')) return true
                while (true) {
                    if (!value(depth + 1)) return false
                    if (take(']')) return true
                    if (!take(',')) return false
                }
            }
        }
        for (literal in listOf("true", "false", "null")) {
            if (text.startsWith(literal, index)) {
                index += literal.length
                return true
            }
        }
        // find may match further on, so the match counts only if it starts at index; "01" matches
        // just "0", and valid's end check then fails.
        val matched = NUMBER.find(text, index)?.takeIf { it.range.first == index } ?: return false
        index += matched.value.length
        return true
    }

    companion object {
        private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")

        fun valid(text: String): Boolean {
            val parser = QuestionJsonSyntax(text)
            // A value must parse and only whitespace may follow, so "1 2" is rejected.
            return parser.value(0) && run {
                parser.whitespace()
                parser.index == text.length
            }
        }
    }
}
