/*
 * Sends JSON requests to a fixed allow-list of account endpoints over OkHttp and returns the
 * parsed reply or throws a typed exception. exchange builds a GET for the two read paths and a
 * POST wrapped in OneShotAccountBody for the rest, then calls attempt, which hands the call's
 * response to parse. Reads get a deadline and at most one retry on a throwaway connection pool
 * when recoverableReadFailure accepts the error. parse checks the final URL, caps the body at
 * 65,536 bytes and turns a non-success status into CloudAccountException.
 */
package cn.pridevik.astraremote

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

internal class CloudAccountTransport(
    client: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(2, 20, TimeUnit.SECONDS))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val origin: String = serverOrigin(),
    private val readDeadlineMillis: Long = 30_000
) {
    private val reads = setOf("/api/v1/auth/me", "/api/v1/auth/sessions")
    private val paths = reads + setOf("/api/v1/auth/register", "/api/v1/auth/login", "/api/v1/auth/refresh", "/api/v1/auth/logout", "/api/v1/auth/devices/claim", "/api/v1/auth/email/request", "/api/v1/auth/email/verify", "/api/v1/auth/profile", "/api/v1/auth/password", "/api/v1/auth/sessions/revoke")
    /**
     * Retries and redirects are off, so a POST is never resent by OkHttp and a redirect comes back
     * as a 3xx status, which parse treats as a failure.
     */
    private val http = client.newBuilder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .addNetworkInterceptor { chain ->
            chain.proceed(chain.request()).also { response ->
                if (chain.request().method == "GET" && response.code == 503) {
                    // For any non-success status, parse always throws. A GET 503 therefore fails
                    // here with the server's error code.
                    response.use { parse(it, chain.request()) }
                }
            }
        }
        .build()

    suspend fun exchange(path: String, body: JSONObject, access: String?): JSONObject = withContext(Dispatchers.IO) {
        // A path outside the allow-list throws IllegalArgumentException before any request is
        // built.
        require(path in paths)
        val request = Request.Builder().url(origin + path).header("Accept", "application/json")
            .apply {
                if (path in reads) {
                    get()
                } else {
                    post(body.toString().toRequestBody("application/json".toMediaType()).let(::OneShotAccountBody))
                }
            }
            .apply { if (access != null) header("Authorization", "Bearer $access") }.build()
        // A timeout is rethrown as a network error only if the caller's coroutine is still active.
        // Other cancellations pass through, account errors are rethrown as they are, and any other
        // IOException is wrapped as a network error.
        try {
            // Writes get a single attempt, limited only by the client's own timeouts.
            if (path !in reads) return@withContext attempt(http, request)
            // Reads are bounded by a deadline and retried once on a fresh connection after a stale-connection failure.
            val result = withTimeout(readDeadlineMillis) { try { attempt(http, request) } catch (error: IOException) {
                // If the caller was cancelled meanwhile, this throws instead of retrying.
                coroutineContext.ensureActive()
                            if (!recoverableReadFailure(error)) {
                                throw error
                            }
                // A pool that keeps no idle connections forces a new socket instead of reusing the
                // stale one. The finally block evicts it.
                val fresh = http.newBuilder().connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS)).build()
                try { attempt(fresh, request) } finally { fresh.connectionPool.evictAll() }
            } }
        return@withContext result
        } catch (error: TimeoutCancellationException) { coroutineContext.ensureActive(); throw CloudAccountNetworkException("云账户连接超时，请稍后刷新", IOException("Account read deadline exceeded", error)) } catch (error: CancellationException) { throw error } catch (error: IOException) { if (error is CloudAccountException || error is InvalidAccountResponse) throw error; throw CloudAccountNetworkException("云账户连接中断，请检查网络后重试", error) }
    }

    private suspend fun attempt(client: OkHttpClient, request: Request): JSONObject = client.newCall(request).awaitParsedResponse { parse(it, request) }

    /**
     * A ProtocolException counts only if its message is exactly "unexpected end of stream".
     * Otherwise up to 8 links of the cause chain are checked. For example, "Connection reset"
     * lowercases to a match.
     */
    private fun recoverableReadFailure(error: IOException): Boolean = when (error) {
        is ProtocolException -> error.message == "unexpected end of stream"
        is CloudAccountException, is InvalidAccountResponse, is InterruptedIOException, is UnknownHostException, is SSLException -> false
        else -> generateSequence<Throwable>(error) { it.cause }.take(8).any { cause ->
            val message = cause.message.orEmpty().lowercase()
            cause is EOFException || (cause is SocketException && (
                "connection reset" in message || "broken pipe" in message || "socket closed" in message
            )) || message.startsWith("unexpected end of stream on ") || (cause.javaClass.simpleName == "StreamResetException" && message.startsWith("stream was reset:"))
        }
    }

    private fun parse(response: Response, request: Request): JSONObject {
        // A reply for a different URL than the one requested is rejected.
        if (response.request.url != request.url) throw InvalidAccountResponse("云账户连接发生重定向")
        val output = ByteArrayOutputStream()
        // If reading the body fails on an error status, it is reported as request_failed with the
        // HTTP status.
        try { response.body?.byteStream()?.use { input ->
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                // For example, 65,000 bytes buffered plus a 4,096-byte read gives 69,096, which is
                // over the cap and throws.
                if (output.size() + read > 65_536) throw InvalidAccountResponse("云账户响应超过大小限制")
                output.write(buffer, 0, read)
            }
        } } catch (error: IOException) { if (!response.isSuccessful) throw CloudAccountException("request_failed", response.code, cloudAccountErrorMessage("request_failed")); throw error }
        // An unparseable error body becomes an empty object, so the code lookup below falls back
        // to request_failed.
        val json = runCatching { JSONObject(output.toString("UTF-8")) }.getOrElse { if (!response.isSuccessful) JSONObject() else throw InvalidAccountResponse("云账户响应无效，请稍后刷新") }
        if (!response.isSuccessful) {
            // {"error":{"code":"x"}} yields x. A blank or missing nested code falls back to the
            // top-level "error" string, and then to request_failed.
            val code = json.optJSONObject("error")?.optString("code").takeUnless { it.isNullOrBlank() } ?: json.optString("error", "request_failed")
            throw CloudAccountException(code, response.code, cloudAccountErrorMessage(code))
        }
        return json
    }
}
