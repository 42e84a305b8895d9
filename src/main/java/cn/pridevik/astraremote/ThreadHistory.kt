/*
 * Converts JSON thread-history pages and live turn arrays into HistoryPage values made of ChatItem
 * rows, and merges them into the items already held. pageParams builds a request for at most
 * PAGE_TURNS turns, newest first, optionally continuing from a cursor. parsePage turns that reply
 * into oldest-first order, sends every item through parseItem, and records each turn's status and
 * item window. parseLiveTurns does the same for turns passed in directly, with no reversal and no
 * cursor. merge folds a parsed list into the current one by stableKey, uses combine to choose
 * between two copies of an item, orders the result by turn and drops local echoes.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

object ThreadHistory {
    /**
     * Caps both the requested limit and the number of turns that parsePage and parseLiveTurns
     * accept; a larger array makes require throw IllegalArgumentException.
     */
    const val PAGE_TURNS = 3

    /**
     * The cursor key is added only when ticket.cursor is non-null, so a first-page request carries
     * no cursor field at all.
     */
    fun pageParams(ticket: HistoryTicket): JSONObject = JSONObject()
        .put("threadId", ticket.threadId)
        .put("limit", PAGE_TURNS)
        .put("sortDirection", "desc")
        .put("itemsView", "full")
        .apply { ticket.cursor?.let { put("cursor", it) } }

    fun parsePage(result: JSONObject): HistoryPage {
        val data = result.getJSONArray("data").historyObjects()
        // The size check runs on the raw array, before duplicate turn ids are removed.
        require(data.size <= PAGE_TURNS) { "电脑返回的历史页超过三轮，请更新桌面插件" }
        // The reply is sorted "desc", so asReversed yields oldest first: ids [c, b, a] become [a,
        // b, c]. distinctBy then keeps the first, older, position of a repeated id.
        val ordered = data.asReversed().distinctBy { it.getString("id") }
        val statuses = ordered.associate { it.getString("id") to it.optString("status") }
        val items = mutableListOf<ChatItem>()
        // A linked map keeps the windows in the same oldest-first turn order as ordered.
        val turnItems = linkedMapOf<String, TurnItemsWindow>()
        ordered.forEach { turn ->
            val id = turn.getString("id")
            val parsed = turn.getJSONArray("items").historyObjects()
                .map { item ->
                    parseItem(
                        item = item,
                        turnId = id,
                        turnStatus = turn.optString("status"),
                    )
                }
            turnItems[id] = TurnItemHistory.window(turn, parsed)
            items += parsed
        }
        // A missing, JSON-null or blank nextCursor all become null, which the page reports as
        // having no further page; a numeric cursor is kept as its string form.
        val nextCursor = result.opt("nextCursor")
            ?.takeUnless { it === JSONObject.NULL }
            ?.toString()
            ?.takeIf(String::isNotBlank)
        // Items are deduplicated by stableKey across turns, and the first occurrence in turn order
        // wins.
        return HistoryPage(
            turnIds = ordered.map { it.getString("id") },
            items = items.distinctBy { it.stableKey },
            nextCursor = nextCursor,
            turnStatuses = statuses,
            itemWindows = turnItems,
        )
    }

    /**
     * Turns keep the order they arrive in and are not deduplicated, and the result never has a
     * next cursor.
     */
    fun parseLiveTurns(turns: JSONArray): HistoryPage {
        val ordered = turns.historyObjects()
        require(ordered.size <= PAGE_TURNS) { "活动任务数量异常，请重新打开会话" }
        val statuses = ordered.associate { it.getString("id") to it.optString("status") }
        val items = mutableListOf<ChatItem>()
        val turnItems = linkedMapOf<String, TurnItemsWindow>()
        ordered.forEach { turn ->
            val id = turn.getString("id")
            val parsed = turn.getJSONArray("items").historyObjects()
                .map { parseItem(it, id, turnStatus = turn.optString("status")) }
            turnItems[id] = TurnItemHistory.window(turn, parsed)
            items += parsed
        }
        return HistoryPage(
            turnIds = ordered.map { it.getString("id") },
            items = items.distinctBy { it.stableKey },
            nextCursor = null,
            turnStatuses = statuses,
            itemWindows = turnItems,
        )
    }

    /**
     * A non-blank status argument overrides the item's own status. Without either, an item gets
     * "completed" only when its turn is completed. A missing type defaults to "output", which
     * falls to the else branches, so its text is the item pretty-printed with an indent of 2.
     */
    fun parseItem(item: JSONObject, turnId: String = "", status: String = "", turnStatus: String = ""): ChatItem {
        val kind = item.optString("type", "output")
        // Paths are collected for any kind that has a changes array, while diffs are kept only for
        // fileChange; a repeated path in diffs keeps its last diff.
        val paths = item.optJSONArray("changes").historyObjects().mapNotNull {
            it.optString("path").takeIf(String::isNotBlank)
        }
        val diffs = if (kind == "fileChange") item.optJSONArray("changes").historyObjects().associate {
            it.optString("path") to it.optString("diff")
        }.filterKeys(String::isNotBlank) else emptyMap()
        // Each kind yields display text plus question replies; only userMessage can produce
        // replies, after image parts and non-string text parts are dropped.
        val (text, replies) = when (kind) {
            "userMessage" ->
                QuestionReplies.parseParts(
                    item.optJSONArray("content").historyObjects()
                        .filterNot(HistoryImages::isImage)
                        .mapNotNull { it.opt("text") as? String },
                ).let { it.text to it.replies }
            "agentMessage", "plan" ->
                item.optString("text") to listOf<QuestionReply>()
            "reasoning" -> item.optJSONArray("summary")?.let { array ->
                (0 until array.length()).joinToString("\n") { index ->
                    when (val value = array.opt(index)) {
                        is JSONObject -> value.optString("text")
                        else -> value.toString()
                    }
                }
            }.orEmpty() to listOf<QuestionReply>()
            "fileChange" -> item.optJSONArray("changes").historyObjects()
                .joinToString("\n\n") {
                    "${it.optString("path")}\n${it.optString("diff")}"
                } to listOf<QuestionReply>()
            "commandExecution" -> "${item.optString("command")}\n${item.optString("aggregatedOutput")}".trim() to listOf<QuestionReply>()
            "mcpToolCall" -> "${item.optString("server")}/${item.optString("tool")}\n${
                item.opt("result")
                    ?.takeUnless { it === JSONObject.NULL }
                    ?: item.opt("error")
                        ?.takeUnless { it === JSONObject.NULL }
                    ?: item.optString("status")
            }".trim() to listOf<QuestionReply>()
            else -> item.toString(2) to listOf<QuestionReply>()
        }
        // Treats JSON null the same as an absent key, so the ?: fallbacks below apply to both.
        fun value(name: String): Any? =
            item.opt(name)?.takeUnless { it === JSONObject.NULL }

        // Accepts only non-blank strings; a number or boolean under the key returns null.
        fun string(name: String): String? =
            (value(name) as? String)?.takeIf(String::isNotBlank)

        // A blank or missing id is replaced with "missing-" plus the hash of the item's JSON, so
        // two identical items without ids get the same id.
        return ChatItem(
            id = item.optString("id").takeIf(String::isNotBlank) ?: "missing-${item.toString().hashCode()}",
            kind = kind,
            text = text,
            paths = paths,
            turnId = turnId,
            status = status.ifBlank { item.optString("status").ifBlank { if (turnStatus == "completed") "completed" else "" } },
            phase = item.opt("phase")?.takeUnless { it === JSONObject.NULL }?.toString()?.takeIf(String::isNotBlank),
            turnStatus = turnStatus,
            diffs = diffs,
            images = if (kind == "userMessage") {
                // Images are read only for userMessage items, from the same content array whose
                // image parts were left out of the text.
                HistoryImages.parse(item.optJSONArray("content"))
            } else {
                emptyList()
            },
            command = if (kind == "commandExecution") string("command") else null,
            cwd = string("cwd"),
            exitCode = (value("exitCode") as? Number)?.toInt(),
            durationMs = (value("durationMs") as? Number)?.toLong(),
            toolName = when (kind) {
                "mcpToolCall" -> listOfNotNull(string("server"), string("tool")).joinToString("/")
                "dynamicToolCall" -> listOfNotNull(string("namespace"), string("tool")).joinToString("/")
                "functionCallOutput" -> listOfNotNull(string("namespace"), string("name")).joinToString("/")
                else -> string("toolName")
            },
            outputFormat = string("outputFormat") ?: string("format"),
            structuredOutput = when (kind) {
                "mcpToolCall" -> (value("result") ?: value("error"))?.toString()
                "dynamicToolCall" -> value("contentItems")?.let {
                    // The raw contentItems value is wrapped under a contentItems key, so
                    // structuredOutput is always a JSON object string.
                    JSONObject().put("contentItems", it).toString()
                }
                "functionCallOutput" -> value("output")
                    ?.takeUnless { it is String }
                    ?.toString()
                else -> null
            },
            outputText = when (kind) {
                "commandExecution" -> value("aggregatedOutput") as? String ?: ""
                else -> string("output") ?: string("text")
            },
            toolData = if (kind in setOf("userMessage", "agentMessage", "reasoning", "plan", "fileChange")) {
                null
            } else {
                // Every kind outside the five message-like ones, including the default "output",
                // gets tool data parsed from the raw item and its computed text.
                ToolOutputData.parse(item, text)
            },
            questionReplies = replies,
        )
    }

    fun merge(
        page: List<ChatItem>,
        current: List<ChatItem>,
        turnOrder: List<String>,
        turnStatuses: Map<String, String> = emptyMap(),
        canonicalItemKeys: Set<String> = emptySet(),
    ): List<ChatItem> {
        // Page items go in first. A later put on an existing key keeps that key's original
        // position, so page order is kept and live-only items are appended.
        val byKey = linkedMapOf<String, ChatItem>()
        page.forEach { byKey[it.stableKey] = it }
        current.forEach { live ->
            byKey[live.stableKey] = if (live.stableKey in canonicalItemKeys) {
                live
            } else {
                byKey[live.stableKey]?.let { combine(it, live) } ?: live
            }
        }
        val orderIndex = turnOrder.mapIndexed { index, id -> id to index }.toMap()
        // The sort is stable. Items whose turnId is not in turnOrder get Int.MAX_VALUE and sink to
        // the end in their existing order.
        val merged = byKey.values.sortedBy { orderIndex[it.turnId] ?: Int.MAX_VALUE }
        // The echo check scans merged, taken before turnStatus is overwritten, and applies only
        // when neither copy has images, so an echo carrying images stays next to the server copy.
        return merged
            .map { item ->
                if (item.stableKey in canonicalItemKeys) {
                    item
                } else {
                    item.copy(turnStatus = turnStatuses[item.turnId] ?: item.turnStatus)
                }
            }
            // Drop locally echoed user messages once the server copy of the same message is present.
            .filterNot { local ->
                local.id.startsWith("local-") && local.kind == "userMessage" &&
                    merged.any { actual ->
                        !actual.id.startsWith("local-") && actual.kind == "userMessage" &&
                            actual.text == local.text && actual.turnId == local.turnId &&
                            actual.images.isEmpty() && local.images.isEmpty()
                    }
            }
    }

    /**
     * Picks a base copy and then fills each of its empty fields from page, then from live.
     */
    private fun combine(page: ChatItem, live: ChatItem): ChatItem {
        val terminal = setOf("completed", "failed", "interrupted")
        // A terminal status beats a non-terminal one. Otherwise the longer text wins when one text
        // extends the other: page "Hello wor" versus live "Hello" picks page. Texts that diverge,
        // or are equal, pick live.
        val base = when {
            live.status in terminal && page.status !in terminal -> live
            page.status in terminal && live.status !in terminal -> page
            page.text.startsWith(live.text) -> page
            live.text.startsWith(page.text) -> live
            else -> live
        }
        return base.copy(
            phase = base.phase ?: page.phase ?: live.phase,
            paths = base.paths.ifEmpty { page.paths.ifEmpty { live.paths } },
            diffs = base.diffs.ifEmpty { page.diffs.ifEmpty { live.diffs } },
            images = HistoryImages.merge(
                base.images,
                HistoryImages.merge(page.images, live.images),
            ),
            command = base.command ?: page.command ?: live.command,
            cwd = base.cwd ?: page.cwd ?: live.cwd,
            exitCode = base.exitCode ?: page.exitCode ?: live.exitCode,
            durationMs = base.durationMs ?: page.durationMs ?: live.durationMs,
            toolName = base.toolName ?: page.toolName ?: live.toolName,
            outputFormat = base.outputFormat ?: page.outputFormat ?: live.outputFormat,
            structuredOutput = base.structuredOutput ?: page.structuredOutput ?: live.structuredOutput,
            outputText = base.outputText ?: page.outputText ?: live.outputText,
            questionReplies = base.questionReplies.ifEmpty {
                // Empty lists count as missing here, just as null does for the scalar fields
                // above.
                page.questionReplies.ifEmpty { live.questionReplies }
            },
        )
    }
}

/**
 * The four turn statuses that count as finished, visible across the module.
 */
internal val TERMINAL_TURN_STATUSES = setOf("completed", "interrupted", "cancelled", "failed")

/**
 * A null array yields an empty list, and entries that are not JSON objects are skipped, so result
 * indexes may not match the array's indexes.
 */
internal fun JSONArray?.historyObjects(): List<JSONObject> = buildList {
    if (this@historyObjects == null) return@buildList
    for (index in 0 until length()) {
        optJSONObject(index)?.let(::add)
    }
}
