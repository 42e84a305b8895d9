/*
 * Turns desktop output text into an ordered list of display blocks. parse hands off to
 * parseContent, which decides from the format and the text's shape whether the output is code,
 * prose or JSON. JSON values are unpacked by collectContent into typed items, and text items are
 * parsed again through parseContent at a higher parseDepth. Two counters bound the work:
 * parseDepth limits text-within-JSON re-parsing, and contentDepth limits array and object nesting.
 * Oversized or over-nested JSON is never handed to the tokenizer.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** 将桌面端输出文本拆分为文本、代码与 JSON 片段。 */
object DesktopOutputParser {
    fun parse(source: String, format: String? = null): List<DesktopOutputBlock> {
        return parseContent(source, format, 0)
    }

    /** The value [text] holds when it is exactly one JSON value, else null. */
    private fun singleJsonValue(text: String): Any? = runCatching {
        val tokener = JSONTokener(text)
        // 整段文本必须恰好是一个 JSON 值
        tokener.nextValue().also { require(tokener.nextClean() == '\u0000') }
    }.getOrNull()

    private fun parseContent(source: String, format: String?, parseDepth: Int): List<DesktopOutputBlock> {
        if (source.isBlank()) return emptyList()
        // These formats skip all JSON detection, so the whole source becomes a single Code block,
        // tagged "terminal" only for the terminal format.
        if (format == "code" || format == "terminal") {
            val result = TerminalParser.parse(source)
            return listOf(
                DesktopOutputBlock.Code(
                    result.text,
                    if (format == "terminal") "terminal" else "",
                ),
            )
        }
        val trimmed = source.trim()
        // Text over a million characters, or nested more than 64 levels, is returned raw as JSON
        // without being tokenized.
        if ((trimmed.startsWith('{') || trimmed.startsWith('[')) &&
            (trimmed.length > 1_000_000 || tooDeep(trimmed))
        ) {
            return listOf(DesktopOutputBlock.Json(trimmed))
        }
        // Only text opening with a brace or bracket is tried as JSON, so a bare number such as 42
        // becomes Prose.
        val parsed = if (trimmed.startsWith('{') || trimmed.startsWith('[')) singleJsonValue(trimmed) else null
        // The Prose block is built from the untrimmed source, not from trimmed.
        if (parsed == null) return listOf(DesktopOutputBlock.Prose(TerminalParser.parse(source).text))
        val blocks = ArrayList<DesktopOutputBlock>()
        // Once recursion through text items reaches depth 6, the value is pretty-printed whole
        // instead of being unpacked further.
        if (parseDepth >= 6) return listOf(DesktopOutputBlock.Json(prettyJson(parsed)))
        // A false result leaves blocks unchanged, because the array path rolls back its own
        // additions, so the fallback shows only the whole value.
        if (!collectContent(blocks, parseDepth, parsed)) {
            blocks.add(DesktopOutputBlock.Json(prettyJson(parsed)))
        }
        return blocks
    }

    /**
     * Objects and arrays are indented by 2 spaces, while strings, numbers and booleans fall back
     * to toString.
     */
    private fun prettyJson(value: Any): String = when (value) {
        is JSONObject -> value.toString(2)
        is JSONArray -> value.toString(2)
        else -> value.toString()
    }

    private fun collectContent(
        blocks: ArrayList<DesktopOutputBlock>,
        parseDepth: Int,
        value: Any?,
        contentDepth: Int = 0,
    ): Boolean {
        // JSON null, like a missing value, counts as no content.
        if (contentDepth > 6 || value == null || value == JSONObject.NULL) return false
        if (value is JSONArray) {
            if (value.length() == 0) return false
            // A single element that is not an object with a recognised type, such as {"foo":1},
            // rejects the whole array.
            val allTyped = (0 until value.length()).all { index ->
                val type = value.optJSONObject(index)?.optString("type")
                type in setOf("text", "inputText", "markdown", "code", "json")
            }
            if (!allTyped) return false
            val initialSize = blocks.size
            for (index in 0 until value.length()) {
                if (!collectContent(blocks, parseDepth, value.get(index), contentDepth + 1)) {
                    // 任一元素失败时撤销本数组已加入的片段
                    while (blocks.size > initialSize) blocks.removeAt(blocks.lastIndex)
                    return false
                }
            }
            return true
        }
        if (value !is JSONObject) return false
        // 类型字段无法取到内容时，继续按内嵌字段解析
        when (value.optString("type")) {
            "text", "inputText" -> {
                val text = value.opt("text") as? String
                if (text != null) {
                    // Text items are fed back through parseContent, so text that itself holds JSON
                    // is unpacked one parseDepth deeper.
                    blocks.addAll(parseContent(TerminalParser.parse(text).text, null, parseDepth + 1))
                    return true
                }
            }
            "markdown" -> {
                val text = value.opt("text") as? String
                if (text != null) {
                    // Markdown text is never checked for embedded JSON.
                    blocks.add(DesktopOutputBlock.Prose(TerminalParser.parse(text).text))
                    return true
                }
            }
            "code" -> {
                // The "code" field wins over "text"; optString returns an empty language when the
                // key is absent.
                val code = value.opt("code") ?: value.opt("text")
                val text = code as? String
                if (text != null) {
                    blocks.add(
                        DesktopOutputBlock.Code(
                            text = TerminalParser.parse(text).text,
                            language = value.optString("language"),
                        ),
                    )
                    return true
                }
            }
            "json" -> {
                // opt returns JSONObject.NULL for an explicit null, so {"json":null,"data":{}}
                // stops at the null and falls through to the embedded keys.
                val jsonValue = value.opt("json") ?: value.opt("data") ?: value.opt("text")
                val jsonContent = if (jsonValue == JSONObject.NULL) null else jsonValue
                if (jsonContent != null) {
                    // Non-string values such as objects, arrays and numbers are pretty-printed
                    // directly.
                    val parsedContent = if (jsonContent is String &&
                        jsonContent.length <= 1_000_000 &&
                        !tooDeep(jsonContent)
                    ) {
                        // A string that fails to parse as exactly one value, is too long or too
                        // deep is shown as-is rather than dropped.
                        singleJsonValue(jsonContent)
                    } else null
                    blocks.add(DesktopOutputBlock.Json(prettyJson(parsedContent ?: jsonContent)))
                    return true
                }
            }
        }
        // The first of these keys with a non-null value is used, checked in the listed order.
        val embeddedKey = listOf("content", "contentItems", "output").firstOrNull {
            val candidate = value.opt(it)
            candidate != null && candidate != JSONObject.NULL
        }
        val embedded = embeddedKey?.let { value.opt(it) }
        // An empty embedded list alongside structuredContent shows structuredContent instead.
        if (embedded is JSONArray &&
            embedded.length() == 0 &&
            value.opt("structuredContent") != null &&
            value.opt("structuredContent") != JSONObject.NULL
        ) {
            blocks.add(DesktopOutputBlock.Json(prettyJson(value.get("structuredContent"))))
            collectRemainingFields(value, blocks, embeddedKey)
            return true
        }
        // An embedded value that is not an array, such as a string, makes the object fail here.
        if (embedded is JSONArray && collectContent(blocks, parseDepth, embedded, contentDepth + 1)) {
            val structured = value.opt("structuredContent")
            if (structured != null && structured != JSONObject.NULL) {
                blocks.add(DesktopOutputBlock.Json(prettyJson(structured)))
            }
            // Leftover fields keep their data visible; for example,
            // {"content":[...],"isError":false} adds a Json block {"isError": false}.
            collectRemainingFields(value, blocks, embeddedKey)
            return true
        }
        return false
    }

    private fun collectRemainingFields(
        source: JSONObject,
        blocks: ArrayList<DesktopOutputBlock>,
        usedKey: String?,
    ) {
        // Every key except the consumed one and structuredContent is copied over, including
        // "type".
        val remainder = JSONObject()
        source.keys().asSequence()
            .filterNot { it == usedKey || it == "structuredContent" }
            .forEach { key -> remainder.put(key, source.get(key)) }
        if (remainder.length() > 0) {
            blocks.add(DesktopOutputBlock.Json(prettyJson(remainder)))
        }
    }

    /** 粗略扫描括号嵌套层数，超过 64 层视为过深。 */
    private fun tooDeep(source: String): Boolean {
        // Opening brackets outside strings raise depth and closing ones lower it, without checking
        // that pairs match; escaped quotes keep inString set. For "[[1]]" the depth peaks at 2,
        // and "\"[[[\"" counts nothing.
        var depth = 0
        var inString = false
        var escaped = false
        for (character in source) {
            if (inString) {
                if (escaped) escaped = false else if (character == '\\') escaped = true else if (character == '"') inString = false
            } else when (character) {
                '"' -> inString = true
                '{', '[' -> if (++depth > 64) return true
                '}', ']' -> depth--
            }
        }
        return false
    }
}
