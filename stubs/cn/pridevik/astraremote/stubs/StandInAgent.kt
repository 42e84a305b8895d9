// The stand-in desktop's agent and its conversations: it answers every frame the phone sends
// (rpc methods, approval answers, artifact transfers) from state it really keeps. Its replies are
// plain: a message is answered with a text computed from it; "/approve ..." first asks for an
// approval, "/ask ..." first asks a question. Files are read from the desktop's project root.
package cn.pridevik.astraremote.stubs

import java.io.File
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInAgent(private val desktop: StandInDesktop) {
    private class Turn(val id: String, val items: MutableList<JSONObject> = mutableListOf()) {
        var status = "inProgress"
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

    fun status(): JSONObject = JSONObject().put("type", "status").put("desktopOnline", true).put("sharedSession", true)
        .put("paused", false).put("canControl", true).put("connectionEpoch", desktop.connectionEpoch)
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
                    .put("fastModeAvailable", true).put("serviceTier", if (thread.fastMode) "fast" else JSONObject.NULL))
                .put("page", page(thread, null)).put("liveTurns", JSONArray())
                .put("connectionEpoch", desktop.connectionEpoch).put("revision", revision)
                .put("activeTurnId", thread.active?.id ?: JSONObject.NULL).put("canControl", true)
                .put("approvalSnapshot", JSONObject().put("connectionEpoch", desktop.connectionEpoch).put("revision", revision)
                    .put("ids", JSONArray(pending.toList())).put("answeredIds", JSONArray()))
        }
        "thread/unwatch" -> JSONObject().also { watches.remove(params.optString("subscriptionId")) }
        "thread/turns/list" -> page(thread(params.getString("threadId")), params.optString("cursor").takeIf { it.isNotBlank() })
        "thread/items/list" -> {
            val turn = thread(params.getString("threadId")).turns.first { it.id == params.getString("turnId") }
            JSONObject().put("data", JSONArray(turn.items.map { JSONObject().put("turnId", turn.id).put("item", it) }))
                .put("nextCursor", JSONObject.NULL)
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
        "turn/continue" -> throw Failure("TURN_CONTINUE_UNAVAILABLE", "没有可继续的任务")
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

    private fun model(id: String, name: String, default: Boolean) = JSONObject().put("model", id).put("displayName", name)
        .put("supportedReasoningEfforts", JSONArray(listOf("low", "medium", "high").map { JSONObject().put("reasoningEffort", it) }))
        .put("defaultReasoningEffort", "medium").put("isDefault", default).put("fastModeAvailable", true).put("fastServiceTier", "fast")

    private fun threadJson(thread: Thread) = JSONObject().put("id", thread.id).put("name", thread.name)
        .put("preview", thread.preview).put("cwd", thread.cwd)

    private fun turnJson(turn: Turn) = JSONObject().put("id", turn.id).put("status", turn.status)
        .put("items", JSONArray(turn.items.map { JSONObject(it.toString()) })).put("itemsView", "full")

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
            else -> reply(linkId, thread, turn, text, null)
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
        reply(pending.linkId, pending.thread, pending.turn, pending.text, result)
    }

    /** The agent's answer: what it was asked, its length, and what the approval or question decided. */
    private fun reply(linkId: String, thread: Thread, turn: Turn, text: String, decision: JSONObject?) {
        val outcome = when {
            decision == null -> ""
            decision.has("answers") -> "\n\n你的回答：" + decision.getJSONObject("answers").let { answers ->
                answers.keys().asSequence().joinToString { answers.getJSONObject(it).optJSONArray("answers")?.join(", ").orEmpty() }
            }
            decision.optString("decision") in setOf("cancel", "abort") -> "\n\n操作已取消。"
            else -> "\n\n已批准：" + text.removePrefix("/approve").trim().ifBlank { "README.md" }.let { name ->
                File(thread.cwd, name).takeIf { it.isFile }?.readText()?.take(400) ?: "（$name 不存在）"
            }
        }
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
        event(thread, "turn/completed", JSONObject().put("threadId", thread.id).put("turn", turnJson(turn)))
        notice(linkId, thread, turn, "turn.completed")
    }

    /** A watch event to every subscription on [thread], each with the next revision. */
    private fun event(thread: Thread, method: String, params: JSONObject) {
        revision++
        watches.filterValues { it.second == thread.id }.forEach { (subscription, target) ->
            desktop.send(target.first, JSONObject().put("type", "event").put("subscriptionId", subscription)
                .put("connectionEpoch", desktop.connectionEpoch).put("revision", revision).put("method", method)
                .put("params", JSONObject(params.toString()).put("threadId", thread.id)
                    .put("activeTurnId", thread.active?.id ?: JSONObject.NULL).put("canControl", true)))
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
    }
}
