package cn.pridevik.astraremote

import android.content.Context
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

class RemoteRepository(
    context: Context,
    private val pairingGuard: suspend (String, suspend () -> Unit) -> Unit,
) {
    @Volatile
    private var disposed = false
    @Volatile
    private var lastGatewayStatusAt = 0L
    @Volatile
    private var lastSuccessfulPollAt = 0L
    private var socket: WebSocket? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient()
    private val store = SecureStore(context)
    private val data = JSONObject()
    private val lock = Any()
    private val approvalStateLock = Any()
    private val messageImages = linkedMapOf<String, ComposerImage>()
    private val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private var lastGatewayStatusRequestAt = -15_000L
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState.asStateFlow()
    @Volatile
    private var enabled = false
    private val transportGeneration = AtomicLong(0)
    private val payloadReassembler = PayloadReassembler()

    private fun derive(link: JSONObject, direction: String): ByteArray =
        ProtocolCrypto.derive(
            readString("privateKey"),
            link.getString("desktopPublicKey"),
            link.getString("secret"),
            link.getString("linkId"),
            link.getString("desktopId"),
            readString("deviceId"),
            direction,
        )

    /**
     * Rejects QR payloads over 8 KB, a second link while linked, a version other than 1, an
     * untrusted server, an expiry in the past or more than ten minutes ahead, a secret that does
     * not decode to 32 bytes, and a pairing id outside 1 to 128 URL-safe characters.
     */
    suspend fun pair(raw: String) = withContext(Dispatchers.IO) {
        require(!state.value.linked) { "请先在设置中解除现有配对" }
        require(raw.length < 8192) { "二维码内容过长" }
        val qr = JSONObject(raw)
        require(qr.getInt("v") == 1 && trustedPairingOrigin(qr.getString("server"))) { "此二维码不是 pairing.example 的 Astra Remote 配对码" }
        val rawExpiry = qr.get("expiresAt")
        // The expiry may be epoch milliseconds or an ISO-8601 instant; a string that does not
        // parse throws and stops pairing.
        val expiresAt = if (rawExpiry is Number) rawExpiry.toLong() else Instant.parse(rawExpiry.toString()).toEpochMilli()
        require(expiresAt > System.currentTimeMillis() && expiresAt <= System.currentTimeMillis() + 600_000) { "二维码已过期，请在电脑上重新生成" }
        require(ProtocolCrypto.decode(qr.getString("secret")).size == 32)
        val pairingId = qr.getString("pairingId")
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(pairingId))
        // The claim runs inside the guard for this desktop id, and any exception from the block
        // propagates out of pair.
        pairingGuard(qr.getString("desktopId")) {
            // The QR is stored as pendingPairing before the claim, so a later status check can
            // still find the pending pairing after the call returns.
            save {
                it.put("pendingPairing", qr)
            }
            // A null claim result means the token was refused; pendingPairing is removed before
            // throwing so a stale QR is not left stored.
            if (api("POST", "/api/v1/pairings/$pairingId/claim", JSONObject().put("deviceName", phoneName()).put("appVersion", BuildConfig.VERSION_NAME), false, true) == null) {
                save { it.remove("pendingPairing") }
                mutableState.update { it.copy(busy = false, error = "配对令牌已失效；请重新扫描。") }
                throw IllegalStateException("配对令牌已失效；请重新扫描。")
            }
            finishPairing(qr)
        }
    }

    private suspend fun finishPairing(qr: JSONObject) {
        // The generation is captured before the network call so saveForTransport can compare it
        // with the generation current when the status reply arrives.
        val originGeneration = transportGeneration.get()
        val pairingId = qr.getString("pairingId")
        val status = api("GET", "/api/v1/pairings/$pairingId") as JSONObject
        // Any status other than expired, rejected, revoked or approved is treated as still waiting
        // and leaves pendingPairing stored.
        when (status.optString("status")) {
            "expired", "rejected", "revoked" -> {
                saveForTransport(originGeneration) {
                    it.remove("pendingPairing")
                }
                mutableState.update {
                    it.copy(
                        busy = false,
                        error = "配对已取消或过期，请重新扫码",
                    )
                }
            }
            "approved" -> {
                // The desktop in the approval must match the identity scanned from the QR, and the
                // link id must equal the pairing id; a mismatch throws before any link is saved.
                require(
                    status.getString("desktopId") == qr.getString("desktopId") &&
                        status.getString("desktopPublicKey") == qr.getString("desktopPublicKey")
                ) { "配对身份校验失败" }
                require(status.getString("linkId") == qr.getString("pairingId"))
                val link = JSONObject()
                    .put("linkId", status.getString("linkId"))
                    .put("desktopId", qr.getString("desktopId"))
                    .put("desktopPublicKey", qr.getString("desktopPublicKey"))
                    .put("secret", qr.getString("secret"))
                // The reassembler and poll timestamps are reset in the same save as the new link,
                // so data tied to the earlier link does not carry over.
                saveForTransport(originGeneration) {
                    payloadReassembler.reset(originGeneration)
                    lastGatewayStatusAt = 0L
                    lastSuccessfulPollAt = 0L
                    // Setting -15000 lets the first gateway status request go out at once.
                    lastGatewayStatusRequestAt = -15000L
                    it.put("link", link)
                    it.remove("pendingPairing")
                    it.put("lastLinkCheck", 0)
                }
                mutableState.update {
                    it.copy(
                        linked = true,
                        busy = false,
                        error = "配对成功",
                        desktopName = null,
                        connectionDetail = null,
                        statusDetail = null,
                        catalogError = null,
                        selectedModel = null,
                        selectedEffort = null,
                        fastMode = DesktopFastMode(),
                        fastModeError = null,
                        usage = null,
                        usageError = null,
                    )
                }
                requestAutomaticCatalogRefresh()
            }
            else -> {
                mutableState.update {
                    it.copy(
                        busy = true,
                        error = "等待电脑确认配对…",
                    )
                }
            }
        }
    }

    suspend fun revoke() {
        // The link id is read before the network delete so the local teardown can check afterwards
        // that the same link is still stored.
        val targetLinkId = link()?.getString("linkId")
        if (targetLinkId != null) {
            // The delete result is not checked; local state is cleared whenever the stored link is
            // unchanged.
            api("DELETE", "/api/v1/links/$targetLinkId", retry = false)
        }
        synchronized(approvalStateLock) {
            // Throws if the repository was disposed or the link changed while the delete was in
            // flight, so a newer pairing is not removed.
            check(!disposed && (targetLinkId == null || link()?.getString("linkId") == targetLinkId)) { "主机配对已改变" }
            // approvalStateLock is taken before lock, in the same order as resetLocal.
            synchronized(lock) {
                payloadReassembler.reset(transportGeneration.get())
            }
            resetNotificationWatch(true)
            cancelStartupCatalog()
            synchronized(messageImages) { messageImages.clear() }
            save {
                it.remove("link")
                lastGatewayStatusAt = 0L
                lastSuccessfulPollAt = 0L
                lastGatewayStatusRequestAt = -15_000L
                it.remove("pendingPairing")
                it.remove("seen")
                ApprovalPersistence.clear(it)
                NotificationLedger.clear(it)
            }
            mutableState.update {
                it.copy(
                    linked = false,
                    connected = false,
                    busy = false,
                    sessions = emptyList(),
                    desktopName = null,
                    connectionDetail = null,
                    statusDetail = null,
                    activeSessionId = null,
                    approvals = emptyList(),
                    notifications = emptyList(),
                    history = it.history.clear(),
                    historyCursor = null,
                    historyLoading = false,
                    selectedModel = null,
                    selectedEffort = null,
                    fastMode = DesktopFastMode(),
                    fastModeError = null,
                    usage = null,
                    usageError = null,
                )
            }
        }
    }

    fun resetLocal() {
        synchronized(approvalStateLock) {
            synchronized(lock) {
                // Advancing the generation makes results from the old socket or HTTP calls fail
                // their generation check instead of writing into the cleared state.
                payloadReassembler.reset(transportGeneration.incrementAndGet())
            }
            val current = socket
            current?.close(1000, "Reset")
            socket = null
            http.dispatcher.cancelAll()
            resetNotificationWatch(true)
            cancelStartupCatalog()
            synchronized(messageImages) { messageImages.clear() }
            synchronized(lock) {
                // The keys are copied to a list first because removing entries while iterating the
                // live key iterator is not allowed.
                data.keys().asSequence().toList().forEach(data::remove)
                lastGatewayStatusAt = 0L
                lastSuccessfulPollAt = 0L
                lastGatewayStatusRequestAt = -15_000L
                store.clear()
            }
            // Pending calls are cancelled so coroutines awaiting a reply resume with cancellation
            // instead of waiting forever.
            calls.values.forEach { it.cancel() }
            calls.clear()
            // The history object is cleared rather than replaced, and relayEnabled keeps the
            // current enabled flag.
            mutableState.update { RemoteState(history = it.history.clear(), relayEnabled = enabled) }
        }
        // The send is outside the locks; the conflated channel keeps at most one pending wake-up.
        wake.trySend(Unit)
    }
}
