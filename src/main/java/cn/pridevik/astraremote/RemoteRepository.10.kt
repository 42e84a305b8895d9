package cn.pridevik.astraremote

import android.app.Application
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class RemoteRepository(app: Application) {
    @Volatile var disposed = false
    val lock = Any()
    val approvalStateLock = Any()
    private val pollLock = Mutex()
    private val messageImages = linkedMapOf<String, ComposerImage>()
    private val watchRetryGate = NotificationRetryGate()
    private val successfulPollGeneration = AtomicLong(0L)
    @Volatile var lastGatewayStatusAt = 0L
    @Volatile var lastSuccessfulPollAt = 0L
    var lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS

    /**
     * pollLock lets only one poll run at a time; concurrent callers suspend until the current poll
     * finishes.
     */
    suspend fun pollOnce() = pollLock.withLock {
        if (!enabled || disposed) return@withLock
        val transportGeneration = this.transportGeneration.get()
        val expiredTransfers = payloadReassembler.expire()
        if (expiredTransfers > 0) reportError("大段内容同步超时，请刷新会话")
        if (readString("token").isBlank()) return@withLock
        // The pending pairing is copied under lock so finishPairing runs without holding lock.
        synchronized(lock) { data.optJSONObject("pendingPairing")?.let { JSONObject(it.toString()) } }?.let { finishPairing(it) }
        link()?.let { activeLink ->
            val now = System.currentTimeMillis()
            // The link list is checked at most once every 15 seconds, based on the stored
            // lastLinkCheck wall-clock time.
            if (now - synchronized(lock) { data.optLong("lastLinkCheck") } > 15_000) {
                val links = api("GET", "/api/v1/links") as JSONObject
                val active = objects(links.optJSONArray("links")).firstOrNull { it.optString("linkId") == activeLink.getString("linkId") }
                if (active != null) {
                    // A changed desktop public key for the same link id throws out of the poll
                    // instead of being accepted.
                    if (active.optString("peerPublicKey") != activeLink.getString("desktopPublicKey")) {
                        throw IllegalArgumentException("桌面密钥变更，连接已暂停")
                    }
                    save { data -> data.put("lastLinkCheck", System.currentTimeMillis()) }
                    val desktopName = active.optString("peerName", "电脑")
                    mutableState.update { it.copy(desktopName = desktopName) }
                } else synchronized(approvalStateLock) {
                    synchronized(lock) { payloadReassembler.reset(this.transportGeneration.get()) }
                    cancelStartupCatalog()
                    resetNotificationWatch(clearMetadata = true)
                    synchronized(messageImages) { messageImages.clear() }
                    save { data ->
                        data.remove("link")
                        lastGatewayStatusAt = 0L
                        lastSuccessfulPollAt = 0L
                        // This matches GATEWAY_STATUS_MIN_MS only if that constant is 15,000 ms; a
                        // value this far negative lets the next status request go out at once.
                        lastGatewayStatusRequestAt = -15_000L
                        ApprovalPersistence.clear(data)
                        NotificationLedger.clear(data)
                        data.put("lastLinkCheck", System.currentTimeMillis())
                    }
                    mutableState.update {
                        it.copy(
                            online = false,
                            updatingGateways = false,
                            pendingRequest = null,
                            activePendingTurn = null,
                            work = null,
                            activeConversationListingFallbackRunId = null,
                            conversations = emptyList(),
                            activeMessages = emptyList(),
                            error = "电脑已撤销配对，请重新扫码",
                            history = it.history.clear(),
                            watch = null,
                            pluginRuntimeAvailable = false,
                            uploadError = null,
                            conversationWorkspaceError = null,
                            fastMode = DesktopFastMode(),
                            developmentMode = null,
                            latestActionPlanCallback = null,
                            selectedConversationCwdPath = null,
                        )
                    }
                }
            }
        }
        var mailboxResyncRequired = false
        try {
            // At most 10 pages of up to 100 messages are read per call; reaching the limit still
            // counts as a successful poll, and the rest is left for the next call.
            repeat(10) {
                val after = synchronized(lock) { data.optLong("cursor", 0) }
                val pollDeviceId = readString("deviceId")
                val pollDataGeneration = synchronized(lock) { MailboxCheckpoint(data) }
                val response = api("GET", "/api/v1/messages?after=$after&limit=100&recovery=expiry-v1") as JSONObject
                val messages = objects(response.optJSONArray("messages"))
                val mailboxProgress = MailboxProgress.parse(response, after, messages)
                // A mailbox gap is acted on once per poll; later pages reporting a resync only
                // raise the flag that is already set.
                if (mailboxProgress.resyncRequired && !mailboxResyncRequired) {
                    mailboxResyncRequired = true
                    synchronized(approvalStateLock) {
                        // The reset is skipped if the transport generation changed since the poll
                        // started, so a stale poll cannot clear state belonging to a newer link.
                        if (!disposed && enabled && this.transportGeneration.get() == transportGeneration) {
                            // Envelopes were lost from the mailbox; abandon in-flight transfers
                            // and restart the notification watch.
                            synchronized(lock) { payloadReassembler.abandonAfterMailboxGap(transportGeneration) }
                            resetNotificationWatch()
                            watchRetryGate.reset()
                            mutableState.update { it.copy(watch = it.watch?.failed(), latestActionPlanCallback = null) }
                        }
                    }
                }
                var commitCheckpoint = false
                try {
                    var cachedSharedSecret: ByteArray? = null
                    var cachedKeyInputs: List<String>? = null
                    try {
                        messages.forEach { message ->
                        val envelope = message.getJSONObject("envelope")
                        var committedMessageId: String? = null
                        link()?.let { currentLink ->
                            if (envelope.optString("linkId") == currentLink.optString("linkId")) {
                                // Bind the checkpoint to the envelope actually parsed for this message.
                                if (readString("deviceId") != pollDeviceId
                                    || envelope.getString("senderId") != currentLink.getString("desktopId")
                                    || envelope.getString("recipientId") != pollDeviceId
                                ) throw IllegalArgumentException("加密消息的发送设备不匹配")
                                val envelopeMessageId = envelope.getString("id")
                                committedMessageId = envelopeMessageId
                                // A message id already recorded by the checkpoint is not decrypted
                                // or processed again, which keeps a page replayed after a failed
                                // commit from being handled twice.
                                val alreadyHandled = pollDataGeneration.hasSeen(envelopeMessageId)
                                // Envelopes already recorded by the checkpoint are skipped.
                                if (!alreadyHandled) {
                                    val keyInputs = listOf(
                                        readString("privateKey"),
                                        currentLink.getString("desktopPublicKey"),
                                        currentLink.getString("secret"),
                                        currentLink.getString("linkId"),
                                        currentLink.getString("desktopId"),
                                        pollDeviceId,
                                        "desktop-to-mobile",
                                    )
                                    // The derived secret is reused while every key input is
                                    // unchanged; when any input differs the previous secret is
                                    // zeroed before a new one is derived, so at most one secret is
                                    // alive per page.
                                    val sharedKey = if (keyInputs == cachedKeyInputs) {
                                        checkNotNull(cachedSharedSecret)
                                    } else {
                                        cachedSharedSecret?.fill(0)
                                        ProtocolCrypto.derive(
                                            keyInputs[0],
                                            keyInputs[1],
                                            keyInputs[2],
                                            keyInputs[3],
                                            keyInputs[4],
                                            keyInputs[5],
                                            keyInputs[6],
                                        )
                                    }.also {
                                        cachedKeyInputs = keyInputs
                                        cachedSharedSecret = it
                                    }
                                    val plain = ProtocolCrypto.decrypt(sharedKey, envelope)
                                    // Reassembly runs under lock and is skipped when the
                                    // repository was disposed, disabled, moved to a new transport
                                    // generation, or the stored link id no longer matches the link
                                    // this envelope was checked against.
                                    val inner = try {
                                        synchronized(lock) {
                                            if (disposed || !enabled || this.transportGeneration.get() != transportGeneration) {
                                                return@synchronized null
                                            }
                                            val persistedLinkId = data.optJSONObject("link")?.optString("linkId")
                                            if (persistedLinkId != currentLink.optString("linkId")) {
                                                return@synchronized null
                                            }
                                            payloadReassembler.accept(plain, transportGeneration)
                                        }
                                    } catch (error: PayloadAssemblyException) {
                                        // The envelope is still accepted; the user is asked to refresh the session.
                                        if (!disposed && enabled && this.transportGeneration.get() == transportGeneration) {
                                            reportError(error.message ?: "大段内容校验失败，请刷新会话")
                                        }
                                        null
                                    }
                                    if (inner != null) {
                                        process(inner, transportGeneration, currentLink.getString("linkId"))
                                    }
                                }
                            }
                        }
                        // Every fetched message advances the checkpoint, including ones for
                        // another link or already seen; committedMessageId stays null for those
                        // that were not bound to the current link.
                        pollDataGeneration.accepted(message.getLong("cursor"), committedMessageId)
                        }
                        pollDataGeneration.completedPage(mailboxProgress.nextCursor)
                    } finally {
                        // The cached secret is zeroed even when decryption or processing throws,
                        // and commitCheckpoint is set here so the outer finally still persists
                        // whatever messages were accepted before the failure.
                        cachedSharedSecret?.fill(0)
                        commitCheckpoint = true
                    }
                } finally {
                    // The checkpoint is written only when the generation, enabled flag and device
                    // id still match the values captured before the page was fetched, so a page
                    // fetched under a replaced link or device never moves the stored cursor.
                    if (commitCheckpoint) synchronized(lock) {
                        if (!disposed && enabled && this.transportGeneration.get() == transportGeneration
                            && data.optString("deviceId") == pollDeviceId
                            && pollDataGeneration.commit(data)
                        ) {
                            store.write(data)
                        }
                    }
                }
                postPendingNotifications()
                // An empty page whose next cursor equals the requested one means the mailbox is
                // drained, so the poll ends early and is counted as successful.
                if (messages.isEmpty() && mailboxProgress.nextCursor == after) {
                    successfulPollGeneration.incrementAndGet()
                    lastSuccessfulPollAt = SystemClock.elapsedRealtime()
                    return@withLock
                }
            }
            successfulPollGeneration.incrementAndGet()
            lastSuccessfulPollAt = SystemClock.elapsedRealtime()
        } finally {
            // After a mailbox gap, refresh the gateway status and recover the watch and notifications.
            if (mailboxResyncRequired && !disposed && enabled && this.transportGeneration.get() == transportGeneration) {
                requestGatewayStatus(force = true)
                requestWatchRecovery()
                requestNotificationRecovery(force = true)
            }
        }
    }
}
