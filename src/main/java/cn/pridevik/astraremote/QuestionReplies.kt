/*
 * Parses a message wrapped in the question-reply tags into validated question/answer replies. Any
 * mismatch falls back to the original text or to a fixed fallback text. parseParts merges several
 * such messages, and copyText flattens replies into plain text.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONTokener

object QuestionReplies {
    private const val OPEN = "<send_user_message_question_reply>"
    private const val CLOSE = "</send_user_message_question_reply>"

    fun parse(text: String): QuestionReplyContent {
        var payload = text.trim()
        // Untagged input comes back unchanged with no replies. The tag test uses the trimmed text,
        // but the untrimmed original is returned.
        if (!payload.startsWith(OPEN) || !payload.endsWith(CLOSE)) return QuestionReplyContent(text, emptyList())
        // Infix shl binds tighter than >, so the limit is 1,048,576 characters; anything longer
        // gets the fallback text without parsing.
        if (text.length > 1L shl 20) return QuestionReplyContent("问题回答", emptyList())
        payload = payload.substring(OPEN.length, payload.length - CLOSE.length).trim()
        // When QuestionJsonSyntax rejects the payload and a tag appears outside string literals,
        // the original text is shown instead of the fallback.
        if (
            !QuestionJsonSyntax.valid(payload) &&
            containsUnquotedTag(payload)
        ) return QuestionReplyContent(text, emptyList())
        // Any failed require, cast or JSON error below falls through to the fallback text with no
        // replies.
        return runCatching {
            require(QuestionJsonSyntax.valid(payload))
            val tokener = JSONTokener(payload)
            val root = tokener.nextValue()
            // nextClean returns char 0 only at end of input, so trailing content after the first
            // value is rejected.
            require(tokener.nextClean() == 0.toChar())
            // A lone object is wrapped, so both one object and an array of 1 to 32 objects are
            // accepted.
            val array = root as? JSONArray ?: JSONArray().put(root)
            require(array.length() in 1..32)
            val replies = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // The keys must be exactly these three, so extra or missing keys fail the whole
                // payload.
                require(item.keys().asSequence().toSet() == setOf("questionItemId", "question", "answer"))
                val id = item.opt("questionItemId") as? String ?: error("Missing question ID")
                val question = item.opt("question") as? String ?: error("Missing question")
                val answer = item.opt("answer") as? String ?: error("Missing answer")
                require(id.length <= 512 && question.isNotBlank() && question.length <= 10_000 && answer.isNotBlank() && answer.length <= 10_000)
                // The ID is itself JSON text: an array of the marker string, an item name and a
                // slot number.
                val idTokener = JSONTokener(id)
                require(QuestionJsonSyntax.valid(id))
                val identity = idTokener.nextValue() as? JSONArray ?: error("Invalid question ID")
                require(idTokener.nextClean() == 0.toChar() && identity.length() == 3 && identity.opt(0) == "request_user_input_async")
                val itemId = identity.opt(1) as? String ?: error("Invalid question item")
                val slot = identity.opt(2) as? Number ?: error("Invalid question index")
                val intSlot = slot.toInt()
                // The slot must be whole and within 0..31. For example, 2.0 passes, but 2.5 fails
                // because toInt gives 2.
                require(Regex("[A-Za-z0-9_-]{1,128}").matches(itemId) && slot.toDouble() == intSlot.toDouble() && intSlot in 0 until 32)
                // The ID is rebuilt in compact form with an integer slot, so differently spaced or
                // 2.0-style IDs compare equal in the duplicate checks.
                QuestionReply(JSONArray().put("request_user_input_async").put(itemId).put(slot.toInt()).toString(), question, answer)
            }
            // Duplicate IDs reject everything. On success the text is empty, so parseParts drops
            // it.
            QuestionReplyContent("", replies.also { require(it.map(QuestionReply::questionItemId).distinct().size == it.size) })
        }.getOrDefault(QuestionReplyContent("问题回答", emptyList()))
    }

    /**
     * Each reply becomes its question line then its answer, with a blank line between replies.
     */
    fun copyText(replies: List<QuestionReply>): String =
        replies.joinToString("\n\n") { "${it.question}\n${it.answer}" }

    fun parseParts(parts: List<String>): QuestionReplyContent {
        val parsed = parts.map(::parse)
        // Non-blank texts are joined by newlines. Replies sharing an ID across parts keep only the
        // first.
        return QuestionReplyContent(
            parsed.map(QuestionReplyContent::text).filter(String::isNotBlank).joinToString("\n"),
            parsed.flatMap(QuestionReplyContent::replies).distinctBy(QuestionReply::questionItemId)
        )
    }

    /**
     * Scans for either tag outside double-quoted strings, where a backslash escapes the next
     * character, and returns true at the first such tag.
     */
    private fun containsUnquotedTag(payload: String): Boolean {
        var quoted = false
        var escaped = false
        payload.forEachIndexed { index, character ->
            when {
                quoted && escaped -> escaped = false
                quoted && character == '\\' -> escaped = true
                quoted && character == '"' -> quoted = false
                quoted -> Unit
                payload.startsWith(OPEN, index) || payload.startsWith(CLOSE, index) -> return true
                character == '"' -> quoted = true
            }
        }
        return false
    }
}
