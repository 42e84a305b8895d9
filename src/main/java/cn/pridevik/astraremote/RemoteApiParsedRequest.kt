/*
 * Turns a relay HTTP response into JSON, or rejects it if the account, the host transport
 * generation or the final URL has changed. Failures become RelayApiException with a user-facing
 * message and the relay code. 429 responses also report Retry-After to the rate limiter.
 */
package cn.pridevik.astraremote

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import okhttp3.Call
import okhttp3.Response
import org.json.JSONObject

internal suspend fun RemoteRepository.awaitRelayResponse(
    call: Call, hostTransport: Boolean, generation: Long, path: String, scope: CoroutineScope,
    method: String, publicRead: Boolean, accountRevision: Long
): JSONObject = call.awaitParsedResponse { response ->
    parseRelayResponse(hostTransport, generation, path, scope, method, publicRead, accountRevision, response)
}

private fun RemoteRepository.parseRelayResponse(
    hostTransport: Boolean, generation: Long, path: String, scope: CoroutineScope,
    method: String, publicRead: Boolean, accountRevision: Long, response: Response
): JSONObject {
    requireAccountOwner(publicRead, accountRevision)
    // Non-host requests skip the enabled and generation test, so only disposal cancels them here.
    if (disposed || hostTransport && (!enabled || transportGeneration.get() != generation)) {
        throw CancellationException("主机连接已改变")
    }
    // Comparing the final URL with origin plus path rejects any redirected response.
    check(response.request.url.toString() == serverOrigin() + path) { "服务器连接发生重定向" }
    // A missing body counts as an empty object.
    val text = try { response.body?.string() ?: "{}" } catch (error: IOException) {
        if (response.code == 429) relayRateLimit.rejected(response.header("Retry-After"))
        throw error
    }
    // Unparseable text becomes an empty object, so the error paths fall back to their defaults.
    val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
    if (!response.isSuccessful) {
        val error = json.optJSONObject("error")
        // The code comes from error.code, then a top-level error string, then request_failed.
        val code = error?.optString("code").orEmpty().ifBlank { json.optString("error", "request_failed") }
        if (response.code == 429) {
            relayRateLimit.rejected(response.header("Retry-After"), method, path, code)
        }
        val message = when {
            response.code == 429 -> RelayRequestBudget.message(code)
            isAccountSessionRejection(response.code, code) ||
                code in setOf("account_disabled", "device_account_mismatch", "account_mismatch") -> cloudAccountErrorMessage(code)
            else -> error?.optString("message")?.takeIf { it.isNotBlank() } ?: "请求失败 (${response.code})"
        }
        throw RelayApiException(message, response.code, code)
    }
    // The state may change while the body is read, so these checks run again before success is
    // recorded.
    if (disposed || hostTransport && (!enabled || transportGeneration.get() != generation)) {
        throw CancellationException("主机连接已改变")
    }
    requireAccountOwner(publicRead, accountRevision)
    relayRateLimit.succeeded(method, path)
    lastTransportProgressAt = SystemClock.elapsedRealtime()
    return json
}
