/*
 * Validates one page of mailbox results and works out the cursor to continue from. Any malformed
 * page throws IllegalArgumentException.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

internal data class MailboxProgress(val nextCursor: Long, val resyncRequired: Boolean) {
  companion object {
    private const val MAX_CURSOR = 9_007_199_254_740_991L

    fun parse(result: JSONObject, after: Long, messages: List<JSONObject>): MailboxProgress {
      require(messages.size in 0..100 && after >= 0 && after < 9_007_199_254_740_992L) { "转发消息分页无效" }
      var cursor = after
      messages.forEach { message ->
        val next = message.opt("cursor")
        if (next !is Int && next !is Long) throw IllegalArgumentException("转发消息序号无效")
        val value = (next as Number).toLong()
        // Message cursors must rise strictly past after. JSON numbers that are not Int or Long,
        // such as 3.0, are rejected.
        require(value > cursor && value <= MAX_CURSOR) { "转发消息序号无效" }
        cursor = value
      }
      val reported = result.opt("nextCursor")
      if (result.has("nextCursor")) {
        if (reported !is Int && reported !is Long) throw IllegalArgumentException("转发消息分页无效")
        val value = (reported as Number).toLong()
        require(cursor <= value && value < 9_007_199_254_740_992L) { "转发消息分页无效" }
        cursor = value
      }
      val resync = result.opt("resyncRequired")
      require(!result.has("resyncRequired") || resync is Boolean) { "转发消息分页无效" }
      // Example: after 10, messages 11 and 14, and nextCursor 20 give cursor 20. Resync counts
      // only when the cursor moved past after.
      return MailboxProgress(cursor, resync == true && cursor > after)
    }
  }
}
