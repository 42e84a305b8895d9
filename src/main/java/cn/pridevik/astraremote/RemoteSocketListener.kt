/*
 * Handles events for one WebSocket that was opened for a given transport generation and account
 * revision, and turns those events into wake signals. Open and message events count only while the
 * repository is live and the generation still matches. Failures and closes clear the repository's
 * socket only when it is this socket. A failure may also record a rate-limit rejection, or launch
 * a session refresh or an account rejection.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal class RemoteSocketListener(
    private val repository: RemoteRepository,
    private val generation: Long,
    private val accountRevision: Long,
    private val credential: String
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A socket that opens after disposal, disabling, a generation change, sign-out or an
        // account revision change is closed with normal-closure code 1000 and ignored.
        if ((repository.disposed || !repository.enabled ||
                repository.transportGeneration.get() != generation ||
                !repository.account.state.value.authenticated ||
                repository.account.state.value.revision != accountRevision).also { stale ->
                if (stale) webSocket.close(1000, "Stale connection")
            }
        ) return
        repository.wake.trySend(Unit)
    }
    override fun onMessage(webSocket: WebSocket, text: String) {
        if (!repository.disposed && repository.enabled && repository.transportGeneration.get() == generation) {
            repository.wake.trySend(Unit)
        }
    }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Ignores failures from a socket that has already been replaced or cleared.
        if (repository.socket !== webSocket) return
        repository.socket = null
        if (response?.code == 429) {
            repository.relayRateLimit.rejected(response.header("Retry-After"))
        }
        // If the body is missing or cannot be parsed, the code is null, and the session check then
        // reads it as empty.
        val code = runCatching { JSONObject(response?.body?.string() ?: "{}").optJSONObject("error")?.optString("code") }.getOrNull()
        when {
            response?.code == 401 && isAccountSessionRejection(response.code, code.orEmpty()) -> repository.scope.launch { OpenSocketSessionRefresh(repository, generation, credential)(this) }
            code == "account_disabled" -> repository.scope.launch { OpenSocketAccountDisabled(repository, code)(this) }
            else -> repository.wake.trySend(Unit)
        }
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (repository.socket === webSocket) {
            repository.socket = null
            repository.wake.trySend(Unit)
        }
    }
}
