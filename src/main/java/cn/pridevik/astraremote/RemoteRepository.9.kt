package cn.pridevik.astraremote

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RemoteRepository(
    private val scope: CoroutineScope,
    private val account: RelayAccount,
) {

    private var socket: WebSocket? = null
    private val http = OkHttpClient()

    @Volatile
    private var activePollCall: Call? = null
    @Volatile
    private var disposed = false
    @Volatile
    private var enabled = false
    private var lastSocketAttempt = 0L
    private val transportGeneration = AtomicLong()
    private val relayRateLimit = RelayRequestBudget()

    // Calls the relay API; when the relay rejects the account session, a new session is fetched and the call is retried once.
    private suspend fun api(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = false,
        hostTransport: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        check(!disposed) { "主机已移除" }
        if (hostTransport) requireConnection()
        val generation = transportGeneration.get()
        require(path.startsWith("/api/v1/"))
        requireRelayBudget(method, path)
        // The release check is sent with no account session and is never retried or cancelled
        // because of account changes.
        val isReleaseCheck = method == "GET" && path == "/api/v1/releases/android"
        val accountRevision = account.state.value.revision
        var accountToken = if (isReleaseCheck) null else account.accessToken()
        if (auth && !isReleaseCheck) account.claimDevice(readString("token"))

        var retriedForAccount = false
        while (true) {
            // Checked again before each attempt: if the user signed out or a new login bumped the
            // revision, the call is cancelled instead of being sent with a stale session.
            requireAccountOwner(isReleaseCheck, accountRevision)
            requireRelayBudget(method, path)
            // Generation and enabled are re-checked on every pass, so a retry never goes out on a
            // transport that was reset or turned off while the previous attempt ran.
            if (disposed || (hostTransport && (!enabled || transportGeneration.get() != generation))) {
                throw CancellationException("主机连接已改变")
            }
            val request = Request.Builder()
                .url("https://relay.example$path")
                .header("Accept", "application/json")
            accountToken?.let { request.header("X-Astra-Session", it) }
            if (auth) request.header("Authorization", "Bearer ${readString("token")}")
            val mediaType = "application/json".toMediaType()
            // A GET is sent without a body; any other method with no body sends an empty JSON
            // object.
            val requestBody: RequestBody? = if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(mediaType)
            request.method(method, requestBody)
            val call = http.newCall(request.build())
            val messagePoll = method == "GET" && (
                path.startsWith("/api/v1/messages?") || path == "/api/v1/links"
            )
            // Message and link polls are kept in activePollCall, so the current long poll can be
            // found while it runs; the finally block clears the field only if it still holds this
            // call.
            if (messagePoll) activePollCall = call
            try {
                return@withContext relayRateLimit.execute(method, path) {
                    executeCall(call, hostTransport, generation, path, this, method, isReleaseCheck, accountRevision)
                }
            } catch (error: RelayBudgetException) {
                throw RelayApiException(error.message ?: "连接请求较多，稍后自动恢复", 429, error.code)
            } catch (error: RelayApiException) {
                // A disabled account drops its session even when no retry follows.
                if (error.code == "account_disabled") {
                    account.rejectSession(error.code)
                }
                if (
                    isReleaseCheck ||
                    retriedForAccount ||
                    !isAccountSessionRejection(error.status, error.code)
                ) {
                    throw error
                }
                // Passing the rejected token asks the account for a session other than that one;
                // the retry flag allows only one refresh per call.
                accountToken = account.accessToken(checkNotNull(accountToken))
                retriedForAccount = true
            } finally {
                if (activePollCall === call) activePollCall = null
            }
        }
        // The loop only exits by returning or throwing, but the block still needs a final
        // expression of its type.
        @Suppress("UNREACHABLE_CODE")
        error("Unreachable")
    }

    private fun requireAccountOwner(isReleaseCheck: Boolean, revision: Long) {
        if (isReleaseCheck) return
        if (!account.state.value.authenticated || account.state.value.revision != revision) {
            throw CancellationException("云账户登录已改变")
        }
    }

    private fun requireRelayBudget(method: String = "", path: String = "") {
        val code = relayRateLimit.rejectionCode(method, path) ?: return
        throw RelayApiException(RelayRequestBudget.message(code), 429, code)
    }

    private suspend fun openSocket() {
        if (relayRateLimit.remainingMillis() > 0L) return
        // The attempt time is recorded before the account checks, so an attempt that stops early
        // still counts.
        lastSocketAttempt = System.currentTimeMillis()
        val generation = transportGeneration.get()
        val accountRevision = account.state.value.revision
        val accountToken = account.accessToken()
        // The access token fetch can suspend, so every precondition is checked again afterwards;
        // if any changed, the socket is not opened.
        if (
            !account.state.value.authenticated ||
            account.state.value.revision != accountRevision ||
            disposed ||
            !enabled ||
            transportGeneration.get() != generation ||
            relayRateLimit.remainingMillis() > 0L
        ) return
        val request = Request.Builder()
            .url("wss://relay.example/api/v1/ws")
            .header("Authorization", "Bearer ${readString("token")}")
            .header("X-Astra-Session", accountToken)
            .build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket that opens after its generation has ended, or after a newer socket
                // replaced it, is closed at once.
                if (disposed || !enabled || transportGeneration.get() != generation || socket !== webSocket) {
                    response.close()
                    webSocket.cancel()
                    return
                }
                scope.launch {
                    // The same checks are repeated inside the coroutine because state may change
                    // between the callback and the launch.
                    if (
                        disposed ||
                        !enabled ||
                        transportGeneration.get() != generation ||
                        socket !== webSocket
                    ) return@launch
                    pull()
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) { scope.launch { pull() } }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Only the current socket may mark the link offline; late closes from replaced
                // sockets are ignored.
                if (socket === webSocket) setLink("offline")
            }
            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                response?.close()
                if (socket === webSocket) setLink("offline")
            }
        })
    }

}
