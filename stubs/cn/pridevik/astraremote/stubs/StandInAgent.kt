// The stand-in desktop's agent and its conversations: it answers every frame the phone sends
// (rpc methods, approval answers, artifact transfers) from state it really keeps. Its replies are
// plain: a message is answered with a text computed from it; "/approve FILE" first asks to run
// `cat FILE` and runs it once approved, "/ask ..." first asks a question, "/write NAME TEXT" writes
// a file, "/files" lists the project with a tool call and a command per file, "/fail ..." ends the
// turn as failed with an offer to continue it. Files are read from the desktop's project root.
package cn.pridevik.astraremote.stubs

import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInAgent(private val desktop: StandInDesktop) {
    private class Turn(val id: String, val items: MutableList<JSONObject> = mutableListOf()) {
        var status = "inProgress"
        var error: String? = null
        /** Set while the failed turn can be continued. */
        var continuation: String? = null
        val continueAction get() = continuation?.let { JSONObject().put("turnId", id).put("token", it) } ?: JSONObject.NULL
    }
    private class Thread(val id: String, val cwd: String, var name: String, var preview: String) {
        val turns = mutableListOf<Turn>()
        var fastMode = false
        val active get() = turns.lastOrNull()?.takeIf { it.status == "inProgress" }
    }
    private class Pending(val linkId: String, val thread: Thread, val turn: Turn, val method: String, val text: String)

    private val root get() = desktop.projectRoot.absolutePath
    private val threads = mutableListOf<Thread>()
    private val watches = mutableMapOf<String, Pair<String, String>>()
    private val approvals = mutableMapOf<String, Pending>()
    private val transfers = mutableMapOf<String, ByteArray>()
    private var revision = 0L

    @Synchronized
    fun status(): JSONObject = JSONObject().put("type", "status").put("desktopOnline", desktop.online).put("sharedSession", true)
        .put("paused", desktop.paused).put("canControl", desktop.canControl).put("connectionEpoch", desktop.connectionEpoch)
        .put("desktopAccount", account())
        .put("capabilities", JSONArray(listOf("shared-session", "canonical-items", "notifications", "image-input",
            "image-history", "reasoning-effort", "fast-mode", "artifact-chunks-v1")))
        .put("projectRoots", JSONArray(listOf(root))).put("version", "1.0.0")

    @Synchronized
    fun receive(linkId: String, frame: JSONObject) {
        val id = frame.opt("id")
        when (val type = frame.optString("type")) {
            "rpc" -> {
                val reply = try {
                    JSONObject().put("type", "rpc.result").put("id", id).put("result", rpc(linkId, frame.getString("method"), frame.optJSONObject("params") ?: JSONObject()))
                } catch (error: Exception) {
                    JSONObject().put("type", "rpc.error").put("id", id)
                        .put("error", JSONObject().put("code", (error as? Failure)?.code ?: "INTERNAL").put("message", error.message ?: "失败"))
                }
                desktop.send(linkId, reply)
                if (frame.getString("method") == "remote/status") desktop.send(linkId, status())
            }
            "approval.response" -> answer(linkId, id.toString(), frame.optJSONObject("result"))
            "artifact.open", "artifact.chunk", "artifact.close", "artifact.get" -> {
                val reply = try {
                    artifact(type, frame).put("type", "artifact.result").put("id", id)
                } catch (error: Exception) {
                    JSONObject().put("type", "rpc.error").put("id", id)
                        .put("error", JSONObject().put("code", "ARTIFACT_FAILED").put("message", error.message ?: "文件读取失败"))
                }
                desktop.send(linkId, reply)
            }
        }
    }

    /** A turn started at the desktop, with [text], in the newest conversation. */
    @Synchronized
    fun say(linkId: String, text: String) {
        val thread = threads.lastOrNull()?.takeIf { it.active == null } ?: return
        startTurn(linkId, thread, JSONArray().put(JSONObject().put("type", "text").put("text", text)))
    }

    private class Failure(val code: String, message: String) : Exception(message)

    private fun thread(id: String) = threads.firstOrNull { it.id == id } ?: throw Failure("THREAD_NOT_FOUND", "会话不存在")

    private fun rpc(linkId: String, method: String, params: JSONObject): JSONObject = when (method) {
        "remote/status" -> status()
        "thread/list" -> JSONObject().put("data", JSONArray(threads.asReversed().map(::threadJson))).put("nextCursor", JSONObject.NULL)
        "thread/read" -> JSONObject().put("thread", threadJson(thread(params.getString("threadId"))))
        "thread/create" -> {
            val cwd = params.getString("cwd")
            if (!File(cwd).absolutePath.startsWith(root)) throw Failure("CWD_OUTSIDE_ROOTS", "目录不在项目范围内")
            val text = inputText(params.optJSONArray("input"))
            val thread = Thread("thr-" + UUID.randomUUID(), cwd, text.take(40), text)
            threads += thread
            startTurn(linkId, thread, params.optJSONArray("input") ?: JSONArray())
            JSONObject().put("thread", threadJson(thread))
        }
        "thread/watch" -> {
            val thread = thread(params.getString("threadId"))
            watches[params.getString("subscriptionId")] = linkId to thread.id
            val pending = approvals.filterValues { it.thread === thread }.keys
            JSONObject().put("subscriptionId", params.getString("subscriptionId"))
                .put("thread", threadJson(thread).put("canAcceptDirectInput", true).put("fastModeEnabled", thread.fastMode)
                    .put("continueAction", thread.turns.lastOrNull()?.continueAction ?: JSONObject.NULL)
                    .put("fastModeAvailable", true).put("serviceTier", if (thread.fastMode) "fast" else JSONObject.NULL))
                .put("page", page(thread, null)).put("liveTurns", JSONArray())
                .put("connectionEpoch", desktop.connectionEpoch).put("revision", revision)
                .put("activeTurnId", thread.active?.id ?: JSONObject.NULL).put("canControl", desktop.canControl)
                .put("approvalSnapshot", JSONObject().put("connectionEpoch", desktop.connectionEpoch).put("revision", revision)
                    .put("ids", JSONArray(pending.toList())).put("answeredIds", JSONArray()))
        }
        "thread/unwatch" -> JSONObject().also { watches.remove(params.optString("subscriptionId")) }
        "thread/turns/list" -> page(thread(params.getString("threadId")), params.optString("cursor").takeIf { it.isNotBlank() })
        "thread/items/list" -> {
            // Newest first: up to limit items before the cursor (an item index), and the cursor of the rest.
            val turn = thread(params.getString("threadId")).turns.first { it.id == params.getString("turnId") }
            val before = params.optString("cursor").toIntOrNull()?.coerceIn(0, turn.items.size) ?: turn.items.size
            val from = maxOf(0, before - params.optInt("limit", PAGE_ITEMS).coerceIn(1, PAGE_ITEMS))
            JSONObject().put("data", JSONArray(turn.items.subList(from, before).asReversed().map { JSONObject().put("turnId", turn.id).put("item", it) }))
                .put("nextCursor", if (from > 0) "$from" else JSONObject.NULL)
        }
        "thread/image/read" -> image(params)
        "thread/settings/update" -> {
            val thread = thread(params.getString("threadId"))
            thread.fastMode = params.optString("serviceTier") == "fast"
            revision++
            JSONObject().put("applied", true).put("threadId", thread.id).put("connectionEpoch", desktop.connectionEpoch)
                .put("revision", revision).put("fastModeEnabled", thread.fastMode).put("fastModeAvailable", true)
                .put("serviceTier", if (thread.fastMode) "fast" else JSONObject.NULL)
        }
        "turn/start" -> JSONObject().also {
            val thread = thread(params.getString("threadId"))
            if (thread.active != null) throw Failure("TURN_ACTIVE", "任务进行中")
            startTurn(linkId, thread, params.optJSONArray("input") ?: JSONArray())
        }
        "turn/steer" -> JSONObject().also {
            val thread = thread(params.getString("threadId"))
            val turn = thread.active?.takeIf { it.id == params.optString("expectedTurnId") } ?: throw Failure("TURN_NOT_ACTIVE", "任务已结束")
            addItem(linkId, thread, turn, userItem(params.optJSONArray("input") ?: JSONArray()))
        }
        "turn/interrupt" -> JSONObject().also {
            val thread = thread(params.getString("threadId"))
            thread.active?.takeIf { it.id == params.optString("turnId") }?.let { turn ->
                // Requests of a stopped turn are withdrawn, and the phone is told so.
                approvals.filterValues { it.turn === turn }.keys.forEach { id ->
                    approvals.remove(id)
                    desktop.send(linkId, JSONObject().put("type", "approval.resolved").put("id", id))
                }
                finish(linkId, thread, turn, "interrupted")
            }
        }
        "turn/continue" -> {
            val thread = thread(params.getString("threadId"))
            val turn = thread.turns.lastOrNull()?.takeIf { it.continuation != null } ?: throw Failure("TURN_CONTINUE_UNAVAILABLE", "没有可继续的任务")
            if (turn.id != params.optString("expectedTurnId") || turn.continuation != params.optString("continuationToken")) {
                throw Failure("TURN_CONTINUE_STALE", "继续请求已过期")
            }
            turn.continuation = null
            turn.error = null
            turn.status = "inProgress"
            event(thread, "turn/started", JSONObject().put("turn", turnJson(turn)))
            notice(linkId, thread, turn, "turn.started")
            reply(linkId, thread, turn, inputText(turn.items.first().optJSONArray("content")), "\n\n已继续上次失败的任务。")
            JSONObject().put("applied", true).put("threadId", thread.id)
        }
        "model/list" -> JSONObject().put("data", JSONArray(listOf(
            model("stand-in-fast", "Stand-in Fast", true), model("stand-in-deep", "Stand-in Deep", false))))
        "notification/watch" -> JSONObject().put("connectionEpoch", desktop.connectionEpoch).put("revision", revision)
            .put("threadIds", JSONArray(threads.takeLast(32).map { it.id }))
            .put("states", JSONArray(threads.takeLast(32).map { thread ->
                JSONObject().put("threadId", thread.id)
                    .put("attention", JSONArray(approvals.filterValues { it.thread === thread }.map { (id, pending) ->
                        JSONObject().put("requestId", id).put("kind", if (pending.method == QUESTION) "question" else "approval").put("turnId", pending.turn.id)
                    }))
                    .put("turns", JSONArray(thread.turns.takeLast(3).map { JSONObject().put("id", it.id).put("status", it.status) }))
                    .put("activeTurnId", thread.active?.id ?: JSONObject.NULL)
                    .put("latestTurnId", thread.turns.lastOrNull()?.id ?: JSONObject.NULL)
            }))
        else -> throw Failure("METHOD_NOT_FOUND", "电脑不支持 $method")
    }

    /**
     * The desktop's agent account: signed in with the desktop's own address, and each turn it has
     * run uses 2 % of the week, which resets next Monday (UTC).
     */
    private fun account() = JSONObject().put("state", "ready").put("updatedAt", System.currentTimeMillis())
        .put("account", JSONObject().put("type", "chatgpt").put("email", desktop.accountEmail).put("planType", "plus"))
        .put("weekly", JSONObject().put("windowDurationMins", 10_080).put("usedPercent", minOf(100, threads.sumOf { it.turns.size } * 2))
            .put("resetsAt", LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toEpochSecond()))

    private fun model(id: String, name: String, default: Boolean) = JSONObject().put("model", id).put("displayName", name)
        .put("supportedReasoningEfforts", JSONArray(listOf("low", "medium", "high").map { JSONObject().put("reasoningEffort", it) }))
        .put("defaultReasoningEffort", "medium").put("isDefault", default).put("fastModeAvailable", true).put("fastServiceTier", "fast")

    private fun threadJson(thread: Thread) = JSONObject().put("id", thread.id).put("name", thread.name)
        .put("preview", thread.preview).put("cwd", thread.cwd)

    /** A turn of more than PAGE_ITEMS items comes partial: its newest items, and a cursor to the older ones. */
    private fun turnJson(turn: Turn): JSONObject {
        val json = JSONObject().put("id", turn.id).put("status", turn.status)
        turn.error?.let { json.put("error", JSONObject().put("message", it)) }
        val shown = turn.items.takeLast(PAGE_ITEMS)
        json.put("items", JSONArray(shown.map { JSONObject(it.toString()) }))
        if (shown.size == turn.items.size) return json.put("itemsView", "full")
        return json.put("itemsView", "partial").put("itemPagination", JSONObject().put("sortDirection", "desc")
            .put("olderCursor", "${turn.items.size - shown.size}").put("hasOlder", true)
            .put("headItemIds", JSONArray(shown.map { it.getString("id") })))
    }

    /** Up to three turns, newest first, older than the cursor (a turn id). */
    private fun page(thread: Thread, cursor: String?): JSONObject {
        val older = if (cursor == null) thread.turns else thread.turns.takeWhile { it.id != cursor }
        val shown = older.takeLast(3)
        return JSONObject().put("data", JSONArray(shown.asReversed().map(::turnJson)))
            .put("nextCursor", if (older.size > shown.size) shown.first().id else JSONObject.NULL)
    }

    private fun inputText(input: JSONArray?): String = (0 until (input?.length() ?: 0))
        .mapNotNull { input!!.getJSONObject(it).takeIf { part -> part.optString("type") == "text" }?.optString("text") }
        .joinToString("\n")

    private fun userItem(input: JSONArray): JSONObject {
        val content = JSONArray()
        var images = 0
        for (i in 0 until input.length()) {
            val part = input.getJSONObject(i)
            if (part.optString("type") == "image") {
                content.put(JSONObject().put("type", "image").put("url", part.getString("url")).put("imageIndex", images++)
                    .put("mimeType", part.getString("url").substringAfter("data:").substringBefore(';')))
            } else content.put(JSONObject().put("type", "text").put("text", part.optString("text")))
        }
        return JSONObject().put("id", "item-" + UUID.randomUUID()).put("type", "userMessage").put("content", content)
    }

    private fun startTurn(linkId: String, thread: Thread, input: JSONArray) {
        val turn = Turn("turn-" + UUID.randomUUID())
        thread.turns += turn
        turn.items += userItem(input)
        event(thread, "turn/started", JSONObject().put("turn", turnJson(turn)))
        notice(linkId, thread, turn, "turn.started")
        val text = inputText(input).trim()
        when {
            text.startsWith("/approve") -> ask(linkId, thread, turn, APPROVAL, text,
                JSONObject().put("command", "cat ${text.removePrefix("/approve").trim().ifBlank { "README.md" }}").put("cwd", thread.cwd))
            text.startsWith("/ask") -> ask(linkId, thread, turn, QUESTION, text, JSONObject().put("questions", JSONArray().put(
                JSONObject().put("id", "q1").put("header", "选择").put("question", text.removePrefix("/ask").trim().ifBlank { "继续吗？" })
                    .put("options", JSONArray(listOf("是", "否").map { JSONObject().put("label", it).put("description", "") })))))
            text.startsWith("/write") -> reply(linkId, thread, turn, text, write(linkId, thread, turn, text.removePrefix("/write").trim()))
            text.startsWith("/files") -> reply(linkId, thread, turn, text, files(linkId, thread, turn))
            text.startsWith("/fail") -> {
                turn.error = text.removePrefix("/fail").trim().ifBlank { "任务按要求失败" }
                turn.continuation = "continue-" + UUID.randomUUID()
                finish(linkId, thread, turn, "failed")
            }
            else -> reply(linkId, thread, turn, text)
        }
    }

    private fun ask(linkId: String, thread: Thread, turn: Turn, method: String, text: String, params: JSONObject) {
        val id = "req-" + UUID.randomUUID()
        approvals[id] = Pending(linkId, thread, turn, method, text)
        revision++
        // The epoch and revision let the phone keep the request across a later watch snapshot.
        desktop.send(linkId, JSONObject().put("type", "approval").put("id", id).put("method", method)
            .put("connectionEpoch", desktop.connectionEpoch).put("revision", revision)
            .put("params", params.put("threadId", thread.id).put("turnId", turn.id)))
        notice(linkId, thread, turn, "attention", id, if (method == QUESTION) "question" else "approval")
    }

    private fun answer(linkId: String, id: String, result: JSONObject?) {
        val pending = approvals.remove(id) ?: return desktop.send(linkId, JSONObject().put("type", "approval.invalidated").put("id", id))
        revision++
        desktop.send(linkId, JSONObject().put("type", "approval.resolved").put("id", id))
        notice(linkId, pending.thread, pending.turn, "attention.resolved", id, if (pending.method == QUESTION) "question" else "approval")
        val outcome = when {
            result == null -> ""
            result.has("answers") -> "\n\n你的回答：" + result.getJSONObject("answers").let { answers ->
                answers.keys().asSequence().joinToString { answers.getJSONObject(it).optJSONArray("answers")?.join(", ").orEmpty() }
            }
            result.optString("decision") in setOf("cancel", "abort") -> "\n\n操作已取消。"
            else -> pending.text.removePrefix("/approve").trim().ifBlank { "README.md" }.let { name ->
                val run = command(pending.linkId, pending.thread, pending.turn, "cat", name)
                if (run.getInt("exitCode") != 0) "\n\n已批准：（$name 不存在）"
                else "\n\n已批准：读取了 ${link(pending.thread, name)}\n\n" + run.getString("aggregatedOutput").take(400)
            }
        }
        reply(pending.linkId, pending.thread, pending.turn, pending.text, outcome)
    }

    /** A markdown link to the project file [name], by its absolute path. */
    private fun link(thread: Thread, name: String) = "[$name](${File(thread.cwd, name).canonicalPath})"

    /** Runs [command] in the conversation's folder and adds its commandExecution item. */
    private fun command(linkId: String, thread: Thread, turn: Turn, vararg command: String): JSONObject {
        val started = System.nanoTime()
        val process = ProcessBuilder(*command).directory(File(thread.cwd)).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        val exitCode = process.waitFor()
        return JSONObject().put("id", "item-" + UUID.randomUUID()).put("type", "commandExecution").put("command", command.joinToString(" "))
            .put("cwd", thread.cwd).put("aggregatedOutput", output).put("exitCode", exitCode)
            .put("durationMs", (System.nanoTime() - started) / 1_000_000).put("status", if (exitCode == 0) "completed" else "failed")
            .also { addItem(linkId, thread, turn, it) }
    }

    /** "/write NAME TEXT": writes the file and adds its fileChange item with a unified diff. */
    private fun write(linkId: String, thread: Thread, turn: Turn, request: String): String {
        val name = request.substringBefore(' ')
        val file = File(thread.cwd, name).canonicalFile
        if (name.isBlank() || !file.path.startsWith(File(root).canonicalPath + File.separator)) return "\n\n无法写入：文件不在项目中。"
        val before = file.takeIf { it.isFile }?.readText()
        val after = request.substringAfter(' ', "") + "\n"
        file.parentFile.mkdirs()
        file.writeText(after)
        val old = before?.removeSuffix("\n")?.split('\n').orEmpty()
        val new = after.removeSuffix("\n").split('\n')
        val diff = "--- ${if (before == null) "/dev/null" else "a/$name"}\n+++ b/$name\n" +
            "@@ -${if (old.isEmpty()) 0 else 1},${old.size} +1,${new.size} @@\n" + old.joinToString("") { "-$it\n" } + new.joinToString("") { "+$it\n" }
        addItem(linkId, thread, turn, JSONObject().put("id", "item-" + UUID.randomUUID()).put("type", "fileChange").put("status", "completed")
            .put("changes", JSONArray().put(JSONObject().put("path", file.path).put("kind", if (before == null) "add" else "update").put("diff", diff))))
        return "\n\n已写入 ${link(thread, name)}"
    }

    /** "/files": a tool call lists the project's files, then a command measures each; the answer links them. */
    private fun files(linkId: String, thread: Thread, turn: Turn): String {
        val names = File(thread.cwd).walkTopDown().filter { it.isFile }.map { it.relativeTo(File(thread.cwd)).path }.sorted().toList()
        addItem(linkId, thread, turn, JSONObject().put("id", "item-" + UUID.randomUUID()).put("type", "mcpToolCall").put("server", "project")
            .put("tool", "list_files").put("arguments", JSONObject().put("path", thread.cwd)).put("status", "completed")
            .put("result", JSONObject().put("count", names.size).put("files", JSONArray(names))))
        names.forEach { command(linkId, thread, turn, "wc", "-c", it) }
        return "\n\n项目共有 ${names.size} 个文件：\n\n" + names.joinToString("\n") { "- ${link(thread, it)}" }
    }

    /** The agent's answer: what it was asked, its length, and what came of it. */
    private fun reply(linkId: String, thread: Thread, turn: Turn, text: String, outcome: String = "") {
        val answer = "收到：$text\n\n共 ${text.codePointCount(0, text.length)} 个字符。$outcome"
        addItem(linkId, thread, turn, JSONObject().put("id", "item-" + UUID.randomUUID()).put("type", "agentMessage")
            .put("text", answer).put("phase", "final_answer"))
        thread.preview = answer.take(80)
        finish(linkId, thread, turn, "completed")
    }

    private fun addItem(linkId: String, thread: Thread, turn: Turn, item: JSONObject) {
        turn.items += item
        event(thread, "item/updated", JSONObject().put("turnId", turn.id).put("item", item))
    }

    private fun finish(linkId: String, thread: Thread, turn: Turn, status: String) {
        turn.status = status
        event(thread, "turn/completed", JSONObject().put("threadId", thread.id).put("turn", turnJson(turn)).put("continueAction", turn.continueAction))
        notice(linkId, thread, turn, "turn.completed")
    }

    /** A watch event to every subscription on [thread], each with the next revision. */
    private fun event(thread: Thread, method: String, params: JSONObject) {
        revision++
        watches.filterValues { it.second == thread.id }.forEach { (subscription, target) ->
            desktop.send(target.first, JSONObject().put("type", "event").put("subscriptionId", subscription)
                .put("connectionEpoch", desktop.connectionEpoch).put("revision", revision).put("method", method)
                .put("params", JSONObject(params.toString()).put("threadId", thread.id)
                    .put("activeTurnId", thread.active?.id ?: JSONObject.NULL).put("canControl", desktop.canControl)))
        }
    }

    private fun notice(linkId: String, thread: Thread, turn: Turn, kind: String, requestId: String? = null, attention: String? = null) {
        revision++
        val notice = JSONObject().put("type", "notice").put("kind", kind).put("threadId", thread.id)
            .put("connectionEpoch", desktop.connectionEpoch).put("revision", revision).put("turnId", turn.id).put("status", turn.status)
        requestId?.let { notice.put("requestId", it).put("attentionKind", attention) }
        desktop.send(linkId, notice)
    }

    private fun image(params: JSONObject): JSONObject {
        val thread = thread(params.getString("threadId"))
        val item = thread.turns.first { it.id == params.getString("turnId") }.items.first { it.getString("id") == params.getString("itemId") }
        val content = item.getJSONArray("content")
        val image = (0 until content.length()).map { content.getJSONObject(it) }
            .first { it.optString("type") == "image" && it.optInt("imageIndex") == params.getInt("imageIndex") }
        val url = image.getString("url")
        return JSONObject().put("threadId", thread.id).put("turnId", params.getString("turnId")).put("itemId", item.getString("id"))
            .put("imageIndex", params.getInt("imageIndex")).put("mimeType", image.getString("mimeType"))
            .put("byteCount", Base64.getDecoder().decode(url.substringAfter(",")).size).put("dataUrl", url)
    }

    /** Artifact transfers: files under the project root, in chunks with SHA-256 sums. */
    private fun artifact(type: String, frame: JSONObject): JSONObject = when (type) {
        "artifact.open", "artifact.get" -> {
            val file = File(frame.getString("path")).let { if (it.isAbsolute) it else File(root, it.path) }.canonicalFile
            require(file.path.startsWith(File(root).canonicalPath) && file.isFile) { "文件不存在或不在项目中" }
            val bytes = file.readBytes()
            if (type == "artifact.get") {
                JSONObject().put("base64", Base64.getEncoder().encodeToString(bytes)).put("name", file.name).put("mime", "application/octet-stream")
            } else {
                val id = "tr-" + UUID.randomUUID().toString().replace("-", "")
                transfers[id] = bytes
                JSONObject().put("operation", "open").put("transferId", id).put("name", file.name).put("mime", "application/octet-stream")
                    .put("size", bytes.size).put("chunkBytes", CHUNK).put("sha256", StandInDesktop.sha256Hex(bytes))
            }
        }
        "artifact.chunk" -> {
            val id = frame.getString("transferId")
            val bytes = transfers[id] ?: error("传输不存在")
            val offset = frame.getLong("offset").toInt()
            val chunk = bytes.copyOfRange(offset, minOf(bytes.size, offset + CHUNK))
            JSONObject().put("operation", "chunk").put("transferId", id).put("offset", offset).put("size", chunk.size)
                .put("base64", Base64.getEncoder().encodeToString(chunk)).put("sha256", StandInDesktop.sha256Hex(chunk))
        }
        else -> JSONObject().put("operation", "close").also { transfers.remove(frame.optString("transferId")) }
    }

    private companion object {
        const val APPROVAL = "item/commandExecution/requestApproval"
        const val QUESTION = "item/tool/requestUserInput"
        const val CHUNK = 256 * 1024
        const val PAGE_ITEMS = 32
    }
}
