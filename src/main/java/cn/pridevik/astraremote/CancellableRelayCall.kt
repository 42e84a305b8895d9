/*
 * Bridges an OkHttp asynchronous call into a suspending function that returns the parsed response.
 * Cancelling the coroutine cancels the HTTP call.
 */
package cn.pridevik.astraremote

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun <T> Call.awaitParsedResponse(parse: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // The isActive check stops a second resume after the coroutine was cancelled.
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // 在回调线程内解析并关闭响应。
                val result = runCatching { response.use(parse) }
                if (continuation.isActive) continuation.resumeWith(result)
            }
        })
    }
