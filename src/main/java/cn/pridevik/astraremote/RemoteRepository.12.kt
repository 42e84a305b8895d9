package cn.pridevik.astraremote

import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class RemoteRepository(private val context: android.content.Context) {
    @Volatile
    var disposed: Boolean = false
    private val approvalStateLock = Any()
    private val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val threadCatalogGeneration = AtomicLong()
    private val catalogProgressTicket = AtomicLong()
    private val unlistedCreatedThreadIds = LinkedHashMap<String, Long>()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState

    @Volatile
    var enabled: Boolean = false
    private val transportGeneration = AtomicLong()

    private suspend fun send(payload: JSONObject) {
        requireConnection()
        val obj = link() ?: throw IOException("请先扫码配对电脑")
        val bs = derive(obj, "mobile-to-desktop")
        val linkId = obj.getString("linkId")
        val s = readString("deviceId")
        val desktopId = obj.getString("desktopId")
        val obj1 = ProtocolCrypto.encrypt(bs, linkId, s, desktopId, payload)
        try {
            api("POST", "/api/v1/messages", obj1)
        } catch (error: RelayApiException) {
            // Only errors the relay reports as rejected before insertion are rethrown as is; any
            // other failure may have left the message stored, so it becomes
            // DeliveryUncertainException.
            if (MessageDelivery.rejectedBeforeInsertion(error.status, error.code)) throw error
            throw DeliveryUncertainException()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            throw DeliveryUncertainException()
        }
    }

    suspend fun rpc(
        method: String,
        params: JSONObject = JSONObject()
    ): JSONObject {
        requireConnection()
        // Generation and link id are captured before sending so the archive result is applied only
        // if no reconnect or re-pairing happened while waiting.
        val generation = transportGeneration.get()
        val linkId = link()?.optString("linkId")
        val id = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<JSONObject>()
        // Registered before sending so a reply that arrives before await still finds its waiter;
        // the finally removes it on every exit path.
        calls[id] = deferred
        return try {
            send(
                JSONObject()
                    .put("type", "rpc")
                    .put("id", id)
                    .put("method", method)
                    .put("params", params)
                    .put(
                        "capabilities",
                        JSONArray().put("payload-chunks-v1")
                    )
            )
            wake.trySend(Unit)
            withTimeout(rpcTimeoutMillis(method)) { deferred.await() }.also {
                // Drop the archived thread locally only if the same link and transport are still active.
                if (method == "thread/archive") synchronized(approvalStateLock) {
                    if (
                        !disposed &&
                        enabled &&
                        transportGeneration.get() == generation &&
                        link()?.optString("linkId") == linkId
                    ) {
                        val threadId = params.optString("threadId")
                        unlistedCreatedThreadIds.remove(threadId)
                        // Both counters are bumped so catalog loads that started before the
                        // archive can tell their results are stale.
                        threadCatalogGeneration.incrementAndGet()
                        catalogProgressTicket.incrementAndGet()
                        mutableState.update { current ->
                            current.copy(threads = current.threads.filterNot { it.id == threadId })
                        }
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            // A timeout cannot tell whether the desktop ran the call, so the message says it may
            // already have executed.
            throw IOException("电脑未及时响应。请求可能已执行，请重新打开会话确认状态后再操作。")
        } finally {
            calls.remove(id)
        }
    }

}
