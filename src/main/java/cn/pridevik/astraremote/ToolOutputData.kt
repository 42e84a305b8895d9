/*
 * Turns one tool-call item, given as a JSON object, into a ToolOutputData with a display title, a
 * one-line summary, argument and result text, a result format and failure details. parse chooses
 * which fields to read from the item's type string. fallback rebuilds the data from a ChatItem,
 * and argumentBlocks splits code-bearing arguments into display blocks. The private helpers do the
 * shared work: json parses bounded text, preview walks nested values for the first readable line,
 * cleanLine strips markup through TerminalParser, and source pretty-prints. toolOutputStatus then
 * combines this data with the item's status to pick a status label.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Display-ready result of one tool call; result holds terminal output with stderr appended when
 * the payload is terminal-style, and resultFormat is then "terminal".
 */
data class ToolOutputData(
    val title: String,
    val summary: String,
    val arguments: String? = null,
    val result: String? = null,
    val resultFormat: String? = null,
    val error: String? = null,
    val raw: String,
    val failed: Boolean = false,
    val exitCode: Int? = null,
    val durationMs: Long? = null,
) {
    companion object {
        /**
         * Each field is derived in its own when over the item type, so a new type may need entries
         * in the name, summary, title and output branches; fallbackText is used only when no
         * output is found and the type is not one of the four excluded ones.
         */
        fun parse(item: JSONObject, fallbackText: String): ToolOutputData {
            val type = item.optString("type")
            // A non-null tool name here wins over every built-in title chosen at the title step
            // below.
            val rawToolName = when (type) {
                "functionCallOutput" -> identity(item.stringValue("namespace"), item.stringValue("name"))
                "dynamicToolCall" -> identity(item.stringValue("namespace"), item.stringValue("tool"))
                "mcpToolCall" -> identity(item.stringValue("server"), item.stringValue("tool"))
                else -> item.stringValue("toolName")
            }
            val arguments = item.value("arguments")
            val commandActions = item.optJSONArray("commandActions")
            // Only the first command action is consulted, both for the summary and for the command
            // title.
            val firstCommandAction = commandActions?.optJSONObject(0)
            // Example: a commandExecution whose first action is {"type":"read","path":"a.kt"} has
            // no query, so its summary is "a.kt" and its title is the read label.
            val summaryCandidate = when (type) {
                "commandExecution" -> firstCommandAction
                    ?.let { action ->
                        sequenceOf("query", "path", "name")
                            .mapNotNull { key -> preview(action.opt(key)) }
                            .firstOrNull()
                    }
                    ?: preview(item.value("command"))
                "imageGeneration" -> preview(item.value("savedPath") ?: item.value("revisedPrompt"))
                "imageView" -> preview(item.value("path"))
                "collabAgentToolCall" -> preview(item.value("prompt"))
                    ?: item.optJSONArray("receiverThreadIds")?.let { "${it.length()} 个代理" }
                "enteredReviewMode" -> preview(item.value("review"))
                "exitedReviewMode" -> preview(item.value("review"))
                "contextCompaction" -> if (item.optBoolean("completed")) "已完成" else "处理中"
                "sleep" -> (item.value("durationMs") as? Number)?.toLong()?.let { "$it ms" }
                "subAgentActivity" -> listOfNotNull(
                    item.stringValue("agentPath"),
                    item.stringValue("kind"),
                ).joinToString(" · ").takeIf { it.isNotBlank() }
                "webSearch" -> preview(item.value("query") ?: item.optJSONObject("action"))
                else -> argumentPreview(arguments)
            }
            val title = rawToolName ?: when (type) {
                "commandExecution" -> when (firstCommandAction?.optString("type").orEmpty()) {
                    "read" -> "读取文件"
                    "search" -> "搜索文件"
                    "listFiles" -> "列出文件"
                    else -> "命令输出"
                }
                "collabAgentToolCall" -> when (item.stringValue("tool")) {
                    "spawnAgent" -> "创建代理"
                    "sendInput" -> "发送代理指令"
                    "wait" -> "等待代理"
                    "closeAgent" -> "关闭代理"
                    else -> item.stringValue("tool") ?: "代理活动"
                }
                "subAgentActivity" -> "代理活动"
                "imageGeneration" -> "生成图片"
                "imageView" -> "查看图片"
                "webSearch" -> "搜索网页"
                "enteredReviewMode" -> "进入审阅"
                "exitedReviewMode" -> "完成审阅"
                "contextCompaction" -> "压缩上下文"
                "sleep" -> "等待"
                "error" -> "错误"
                else -> "工具结果"
            }
            // A message field counts as the error only for items of type "error"; for other types
            // only the error field is used.
            val error = item.value("error") ?: item.value("message").takeIf { type == "error" }
            val rawOutput = when (type) {
                "commandExecution" -> item.value("aggregatedOutput")
                "functionCallOutput" -> item.value("output")
                "dynamicToolCall" -> item.optJSONArray("contentItems")
                    ?.takeIf { it.length() > 0 }
                    ?.let { JSONObject().put("contentItems", it) }
                "mcpToolCall" -> item.value("result").let { result ->
                    val isEmptyMcpResult = result is JSONObject &&
                        result.length() == 1 &&
                        result.optJSONArray("content")?.length() == 0
                    if (isEmptyMcpResult) null else result
                } ?: item.value("output") ?: item.value("text")
                "collabAgentToolCall" -> item.value("agentsStates")
                "webSearch" -> item.value("results")
                "imageView", "enteredReviewMode", "exitedReviewMode",
                "contextCompaction", "sleep", "subAgentActivity" -> summaryCandidate
                "imageGeneration" -> item.value("result") ?: item.value("failure")
                else -> item.value("result") ?: item.value("output") ?: item.value("text")
            }
            // String output is parsed as JSON when json accepts it; otherwise the original value
            // is kept, so later checks see either a parsed container or the raw value.
            val parsedRawOutput = (rawOutput as? String)?.let(::json) ?: rawOutput
            // Terminal-style payloads: an "output" string plus only known process metadata keys
            val structuredObjects = (parsedRawOutput as? JSONObject)
                ?.takeIf { parsed -> parsed.opt("output") is String }
                ?.keys()
                ?.asSequence()
                ?.toSet()
                ?.takeIf { keys ->
                    keys.any { it in setOf("exit_code", "session_id", "chunk_id", "wall_time_seconds") } &&
                        keys.all {
                            // Every key must come from this list and at least one marker key must
                            // be present: {output, exit_code, foo} fails because of foo, and
                            // {output, stderr} fails because no marker key is present.
                            it in setOf(
                                "output", "stderr", "exit_code", "session_id",
                                "chunk_id", "wall_time_seconds", "original_token_count", "status",
                            )
                        }
                }
                ?.let { parsedRawOutput }
            // success is compared with false, so a missing success field does not mark the call as
            // failed.
            val failed = error != null || item.value("success") == false ||
                item.optString("status") == "failed" ||
                (parsedRawOutput as? JSONObject)?.optBoolean("isError") == true
            // Terminal payloads join their non-blank output and stderr with a newline; otherwise
            // the raw output's text form is used, then the non-blank fallback text for the allowed
            // types.
            val output = structuredObjects?.let { structured ->
                listOfNotNull(structured.opt("output") as? String, structured.opt("stderr") as? String)
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
            } ?: source(rawOutput)
                ?: fallbackText.takeIf { it.isNotBlank() }
                    ?.takeIf { type !in setOf("mcpToolCall", "dynamicToolCall", "functionCallOutput", "error") }
            // Summary order puts the error first, so a failed call shows its error over its
            // arguments; durationMs prefers the item's own field and otherwise converts
            // wall_time_seconds, so 1.5 becomes 1500.
            return ToolOutputData(
                title = title,
                summary = preview(error)
                    ?: summaryCandidate
                    ?: preview(rawOutput)
                    ?: preview(item.takeIf { type !in setOf("mcpToolCall", "dynamicToolCall", "functionCallOutput", "commandExecution") })
                    ?: when (item.stringValue("status")) {
                        "interrupted", "cancelled" -> "已中断"
                        "failed" -> "失败"
                        "started", "inProgress", "pending", "running" -> "执行中"
                        else -> "未返回内容"
                    },
                arguments = source(arguments),
                result = output,
                resultFormat = if (structuredObjects != null) {
                    "terminal"
                } else {
                    // outputFormat is preferred over format when both are present.
                    item.stringValue("outputFormat") ?: item.stringValue("format")
                },
                error = source(error),
                raw = if (type == "commandExecution") "" else item.toString(2),
                failed = failed,
                exitCode = (structuredObjects?.opt("exit_code") as? Number)?.toInt(),
                durationMs = (item.value("durationMs") as? Number)?.toLong()
                    ?: (structuredObjects?.opt("wall_time_seconds") as? Number)
                        ?.toDouble()
                        ?.let { (it * 1000).toLong() },
            )
        }

        /**
         * The full parse is used only when the text parses to an object whose type and id match
         * the item's kind and id; otherwise the item's stored fields are used.
         */
        fun fallback(item: ChatItem): ToolOutputData {
            val parsed = json(item.text) as? JSONObject
            if (parsed != null && parsed.optString("type") == item.kind && parsed.optString("id") == item.id) {
                return parse(parsed, item.text)
            }
            // Prefers structuredOutput, then outputText, then the plain text.
            val output = item.structuredOutput ?: item.outputText ?: item.text
            return ToolOutputData(
                title = item.toolName?.takeIf { it.isNotBlank() } ?: "工具结果",
                summary = preview(json(output)) ?: cleanLine(output) ?: "未返回内容",
                result = output,
                resultFormat = item.outputFormat,
                raw = output,
                failed = item.status == "failed",
            )
        }

        /**
         * Text that is not a JSON object, or an object without a string code, script, command or
         * cmd key, goes to DesktopOutputParser; the first key in that order wins.
         */
        fun argumentBlocks(source: String): List<DesktopOutputBlock> {
            val parsed = json(source) as? JSONObject ?: return DesktopOutputParser.parse(source)
            val codeKey = listOf("code", "script", "command", "cmd")
                .firstOrNull { parsed.opt(it) is String } ?: return DesktopOutputParser.parse(source)
            val code = parsed.getString(codeKey)
            // The object is copied through its string form, so removing the code key leaves
            // parsed unchanged for the language lookup below.
            val rest = JSONObject(parsed.toString())
                .apply { remove(codeKey) }
            return buildList {
                // Example: {"command":"ls","cwd":"/"} yields a terminal code block "ls" and a JSON
                // block holding {"cwd":"/"}; a language key stays in the JSON block because only
                // the code key is removed.
                add(DesktopOutputBlock.Code(code, if (codeKey in setOf("command", "cmd")) "terminal" else parsed.optString("language")))
                if (rest.length() > 0) add(DesktopOutputBlock.Json(rest.toString(2)))
            }
        }

        /**
         * Non-string and blank values both become null, so callers can chain with the elvis
         * operator.
         */
        private fun JSONObject.stringValue(name: String): String? =
            value(name)?.let { it as? String }?.takeIf { it.isNotBlank() }

        /**
         * JSONObject.NULL is treated like a missing key, so explicit JSON nulls fall through the
         * elvis chains in parse.
         */
        private fun JSONObject.value(name: String): Any? = opt(name).takeIf { it != null && it != JSONObject.NULL }

        /**
         * Examples: ("fs","read") gives "fs.read", ("fs","fs.read") stays "fs.read", and a blank
         * namespace returns the name alone.
         */
        private fun identity(namespace: String?, name: String?): String? = when {
            name == null -> null
            namespace.isNullOrBlank() -> name
            name.startsWith("$namespace.") -> name
            else -> "$namespace.$name"
        }

        /**
         * Containers are indented by two spaces; numbers and booleans become their plain text.
         */
        private fun source(value: Any?): String? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> value.toString(2)
            is JSONArray -> value.toString(2)
            else -> value.toString()
        }

        /**
         * Takes the first listed key whose value yields a preview and otherwise previews the whole
         * object.
         */
        private fun argumentPreview(value: Any?): String? {
            val parsed = value as? JSONObject ?: return preview(value)
            return listOf("title", "description", "command", "cmd", "query", "path", "url", "code", "prompt", "name")
                .firstNotNullOfOrNull { preview(parsed.opt(it)) } ?: preview(parsed)
        }

        /**
         * Accepts only trimmed text of 2 to 16,384 characters that starts with a brace or bracket.
         */
        private fun json(source: String): Any? {
            val text = source.trim()
            if (text.length !in 2..16_384) return null
            if (!text.startsWith('{') && !text.startsWith('[')) return null
            // Reject overly nested input before handing it to the tokener
            var depth = 0
            var inString = false
            var escaped = false
            // String state is tracked so that brackets inside quotes and escaped quotes leave the
            // depth unchanged; the 33rd nested opening bracket returns null, and mismatched
            // closers are left to the tokener.
            text.forEach { character ->
                if (inString) {
                    when {
                        escaped -> escaped = false
                        character == '\\' -> escaped = true
                        character == '"' -> inString = false
                    }
                    return@forEach
                }
                when (character) {
                    '"' -> inString = true
                    '{', '[' -> if (++depth > 32) return null
                    '}', ']' -> depth--
                }
            }
            return runCatching {
                // nextClean returns code 0 only at the end of input, so trailing text such as "{}
                // x" fails the require and runCatching yields null.
                JSONTokener(text).let { tokener -> tokener.nextValue().also { require(tokener.nextClean().code == 0) } }
            }.getOrNull()
        }

        /**
         * The depth cap of 5 bounds recursion through nested JSON strings and containers.
         */
        private fun preview(value: Any?, depth: Int = 0): String? {
            if (depth > 5 || value == null || value == JSONObject.NULL) return null
            if (value is String) {
                // A JSON string is previewed through its parsed form first; if that finds nothing,
                // its first clean line is used, and JSON-looking text with no clean line gets a
                // generic label.
                json(value)?.let { parsed -> preview(parsed, depth + 1)?.let { return it } }
                val cleaned = cleanLine(value)
                return cleaned ?: value.trim().takeIf { it.startsWith('{') || it.startsWith('[') }?.let { "结构化结果" }
            }
            if (value is JSONArray) {
                // Only the first 8 elements are tried, so an array of 20 nulls yields the count
                // label built from 20.
                for (index in 0 until minOf(value.length(), 8)) {
                    preview(value.opt(index), depth + 1)?.let { return it }
                }
                return "${value.length()} 项结果"
            }
            if (value is JSONObject) {
                // These keys are tried in priority order, and the first one that yields a preview
                // is returned.
                for (key in listOf("message", "summary", "title", "text", "output", "content", "contentItems", "structuredContent", "result", "query", "path", "url")) {
                    preview(value.opt(key), depth + 1)?.let { return it }
                }
                // Otherwise up to two non-metadata keys are shown as "key: detail", with
                // containers reduced to their size; {"a":{three keys},"b":"x"} gives the size
                // label 3 for a, then "b: x".
                return value.keys().asSequence()
                    .filterNot { it in setOf("id", "type", "status", "name", "namespace", "server", "tool", "callId", "startedAtMs", "completedAtMs", "durationMs") }
                    .take(2)
                    .map { key ->
                        val nested = value.opt(key)
                        val detail = when (nested) {
                            is JSONObject -> "${nested.length()} 项"
                            is JSONArray -> "${nested.length()} 项"
                            else -> cleanLine(nested?.toString().orEmpty()) ?: "空"
                        }
                        "$key: $detail"
                    }
                    .joinToString(" · ")
                    .ifBlank { "结构化结果" }
            }
            // Numbers, booleans and other scalars are shown by their text form.
            return cleanLine(value.toString())
        }

        /**
         * Only the first 4,096 characters pass through TerminalParser; backticks and bullet
         * markers are stripped per line; bracket-only, fence and "null" lines are skipped; a
         * heading prefix is removed and the result is cut to 240 characters.
         */
        private fun cleanLine(source: String): String? {
            return TerminalParser.parse(source.take(4_096)).text
                .lineSequence()
                .map { it.replace("`", "").replace(Regex("^\\s*[-*]\\s+"), "").trim() }
                .firstOrNull { it.isNotEmpty() && it !in setOf("}", "]", "```", "null") && !it.startsWith("```") && !it.startsWith('{') && !it.startsWith('[') }
                ?.replace(Regex("^#{1,6}\\s+"), "")
                ?.take(240)
        }
    }
}

/**
 * Order matters: failure beats a running status, a running status beats the exit code, and an exit
 * code of 0 is shown even when the status is completed.
 */
internal fun toolOutputStatus(item: ChatItem, data: ToolOutputData) = when {
    data.failed -> "失败"
    item.status in setOf("inProgress", "running", "pending", "started") -> "执行中"
    data.exitCode != null -> "退出代码 ${data.exitCode}"
    item.status == "completed" -> "已完成"
    item.status in setOf("interrupted", "cancelled") -> "已中断"
    else -> ""
}
