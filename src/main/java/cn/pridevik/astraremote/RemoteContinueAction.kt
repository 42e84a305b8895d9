/*
 * Turns a JSON object into a continue action, returning null on any missing, non-string or
 * out-of-range field.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class RemoteContinueAction(val turnId: String, val token: String) {
    companion object {
        fun parse(raw: Any?): RemoteContinueAction? {
            val value = raw as? JSONObject ?: return null
            val turnId = value.opt("turnId") as? String ?: return null
            val token = value.opt("token") as? String ?: return null
            // turnId needs 1 to 128 characters, no control characters, and not only whitespace.
            if (turnId.length !in 1..128 || turnId.any(Character::isISOControl) || turnId.isBlank()) return null
            // The token needs 1 to 256 printable ASCII characters, and a space is rejected because
            // it sorts below '!'.
            if (token.length !in 1..256 || token.any { it !in '!'..'~' }) return null
            return RemoteContinueAction(turnId, token)
        }
    }
}
