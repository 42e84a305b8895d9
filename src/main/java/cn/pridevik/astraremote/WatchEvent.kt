/*
 * Turns a JSON payload into a WatchEvent. It returns null when subscriptionId, connectionEpoch or
 * method is blank, or when revision is missing or negative. A missing params object becomes an
 * empty one.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class WatchEvent(
    val subscriptionId: String,
    val connectionEpoch: String,
    val revision: Long,
    val method: String,
    val params: JSONObject,
) {
    companion object {
        fun parse(payload: JSONObject): WatchEvent? {
            val subscriptionId = payload.optString("subscriptionId")
            val connectionEpoch = payload.optString("connectionEpoch")
            // A missing revision becomes -1, which the check below rejects.
            val revision = payload.optLong("revision", -1L)
            val method = payload.optString("method")
            if (subscriptionId.isBlank() || connectionEpoch.isBlank() ||
                revision < 0L || method.isBlank()
            ) {
                return null
            }
            return WatchEvent(
                subscriptionId,
                connectionEpoch,
                revision,
                method,
                payload.optJSONObject("params") ?: JSONObject(),
            )
        }
    }
}
