package cn.pridevik.astraremote

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

class RemoteRepository(
    private val context: Context,
    private val hostId: String = DEFAULT_HOST_ID,
    private val allowSecureStoreFailure: Boolean = true
) {
    private val store = SecureStore(context.applicationContext, hostId)
    private val http = OkHttpClient.Builder().build()
    private val data = try {
        store.load()
    } catch (error: Exception) {
        if (!allowSecureStoreFailure) throw error
        // An unreadable secure store is exposed as a repair state instead of failing.
        JSONObject().apply { put("storageError", true) }
    }
    private val lock = Any()
    private val approvalStateLock = Any()
    private val messageImages = linkedMapOf<String, ComposerImage>()
    private var notificationStream: NotificationStream? = null
    private var notificationWatchSignature: String? = null
    private val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private lateinit var scope: CoroutineScope
    private var socket: WebSocket? = null
    @Volatile private var activePollCall: Call? = null
    @Volatile private var disposed = false
    @Volatile private var enabled = false
    private lateinit var loopOwner: SyncLoopOwner
    private lateinit var wake: Channel<Unit>
    private lateinit var transportGeneration: AtomicLong
    private lateinit var payloadReassembler: PayloadReassembler
    private var gatewayStatusJob: Job? = null
    /**
     * Starts at -15 s and is reset to the same value on disable, so at elapsed time zero the last
     * request already looks 15 s old.
     */
    private var lastGatewayStatusRequestAt = -15_000L
    @Volatile private var lastGatewayStatusAt = 0L
    private var lastSocketAttempt = 0L
    @Volatile private var lastTransportProgressAt = 0L
    @Volatile private var lastSuccessfulPollAt = 0L

    /**
     * The initial status depends only on whether a link is stored.
     */
    private val mutableState = MutableStateFlow(
        RemoteState(
            linked = link() != null,
            status = if (link() == null) "等待配对" else "准备同步…"
        )
    )
    val state: StateFlow<RemoteState> = mutableState.asStateFlow()

    internal fun setConnectionEnabled(value: Boolean) {
        synchronized(approvalStateLock) {
            // Repeated calls with the same value, and any call after disposal, do nothing, so the
            // generation is not bumped and the state is not reset again.
            if (disposed || enabled == value) return
            synchronized(lock) {
                enabled = value
                // Bumping the generation and resetting the reassembler together under the lock
                // drops partial payloads from the previous transport, so chunks that arrive late
                // cannot be joined with chunks from the new one.
                this.transportGeneration.incrementAndGet().let(payloadReassembler::reset)
            }
            cancelStartupCatalog()
            if (!value) {
                loopOwner.setVisible(false)
                loopOwner.setService(false)
                resetNotificationWatch()
                gatewayStatusJob?.cancel()
                gatewayStatusJob = null
                lastGatewayStatusRequestAt = -15_000L
                lastGatewayStatusAt = 0L
                lastSuccessfulPollAt = 0L
                closeTransport()
                http.dispatcher.cancelAll()
                // Waiters on pending calls get a cancellation with a message the user can read,
                // and the map is cleared so later replies find no entry.
                calls.values.forEach { it.cancel(CancellationException("主机连接已断开")) }
                calls.clear()
            }
            mutableState.update {
                it.copy(
                    connected = if (value) it.connected else false,
                    desktopOnline = if (value) it.desktopOnline else false,
                    gatewayStatus = null,
                    gatewayCanControl = if (value) it.gatewayCanControl else false,
                    status = if (value) "正在连接主机…" else "主机连接已断开",
                    connectionEnabled = value,
                    fastModeNotice = null,
                    desktopFastMode = DesktopFastMode(),
                    pendingFastModeUpdate = null,
                    approvalPrompt = null,
                    approvalError = null
                )
            }
            // The wake is sent only after the state shows the connection enabled, so a loop woken
            // by it sees the new flag.
            if (value) wake.trySend(Unit)
        }
    }

    // Disposal is irreversible for this repository: stop accepting work and release
    // sockets, calls and channels without waiting for the network.
    internal fun dispose(cancelNotifications: Boolean = true) {
        // Locks are taken in the same order as in setConnectionEnabled, approvalStateLock and then
        // lock, so the two paths cannot deadlock against each other.
        synchronized(approvalStateLock) {
            synchronized(lock) {
                disposed = true
                enabled = false
                transportGeneration.incrementAndGet().let(payloadReassembler::reset)
            }
            cancelStartupCatalog()
            // Cancelling the scope first stops coroutines from starting new transport work while
            // the socket and HTTP calls are torn down.
            scope.cancel()
            closeTransport()
            // Stop every in-flight call immediately and drop pooled connections.
            http.dispatcher.cancelAll()
            http.connectionPool.evictAll()
            calls.values.forEach { it.cancel() }
            calls.clear()
            // Once the channel is closed, later trySend calls on it fail without throwing.
            wake.close()
            synchronized(messageImages) { messageImages.clear() }
            if (cancelNotifications) RemoteNotifications.cancelHost(context, hostId)
        }
    }

    private fun requireConnection() {
        if (disposed || !enabled) {
            error(if (disposed) "主机已移除" else "主机连接已断开")
        }
    }

    private fun cancelRemoteNotification(context: Context, id: String) {
        RemoteNotifications.cancel(context, id, hostId)
    }

    fun clearError() {
        mutableState.update {
            it.copy(
                error = null,
                pendingFastModeUpdate = it.pendingFastModeUpdate?.copy(error = null)
            )
        }
    }

    fun reportError(message: String) {
        mutableState.update { it.copy(error = message) }
    }

    private fun updateConversationDrawer(transform: (ConversationDrawerState) -> ConversationDrawerState) {
        synchronized(lock) {
            if (disposed) error("主机已移除")
            // The storageError marker is set when the secure store could not be read; writes are
            // refused until pairing is repaired, so the unreadable store is not overwritten.
            if (data.optBoolean("storageError")) error("设备安全存储不可用，请先修复本机配对。")
            val drawer = transform(state.value.conversationDrawer)
            // The store gets an updated copy first and the in-memory data changes only after that
            // write returns, so a failed write leaves memory and disk in agreement.
            store.write(JSONObject(data.toString()).also { updated -> drawer.writeTo(updated) })
            drawer.writeTo(data)
            mutableState.update { it.copy(conversationDrawer = drawer) }
        }
    }

    fun toggleThreadPin(id: String) {
        updateConversationDrawer { it.togglePin(id) }
        // Pinned threads are hydrated after the drawer is saved, so they are loaded for the new
        // pin set.
        hydratePinnedThreads()
    }

    fun setConversationDirectoryExpanded(key: String, expanded: Boolean) {
        updateConversationDrawer { drawer -> drawer.setExpanded(key, expanded) }
    }

    fun toggleConversationDirectory(key: String) {
        val current = state.value
        // Nothing changes if the key names no directory among the current grouping.
        val directory = groupConversationThreads(
            current.threads, current.conversationDrawer, current.threadId, "", current.projectRoots
        ).directories.firstOrNull { it.key == key } ?: return
        setConversationDirectoryExpanded(key, !directory.expanded)
    }

    val isOnScreen: Boolean
        get() = loopOwner.isVisible

    fun setOnScreen(visible: Boolean) {
        // Foreground work is allowed only while the connection is enabled and the repository is
        // not disposed, so a visible screen cannot restart a stopped loop.
        val foreground = visible && enabled && !disposed
        val wasForeground = isOnScreen
        val scheduled = loopOwner.setVisible(foreground)
        if (foreground) {
            // Repair a silent watch only when the loop was newly scheduled for the foreground.
            if (scheduled && needsForegroundWatchRecovery(
                    state.value, SystemClock.elapsedRealtime() - lastSuccessfulPollAt)) {
                requestWatchRecovery()
            }
            postPendingNotifications()
        }
        // This runs only on a real change from foreground to background with background sync on,
        // so the reads held for startup are released once.
        if (wasForeground && !foreground && enabled && !disposed && state.value.backgroundEnabled) {
            releaseStartupAuxiliaryReads()
        }
    }

    fun hasBackgroundPreference(): Boolean = synchronized(lock) { data.has("backgroundEnabled") }

    fun shouldOfferNotificationSetup(): Boolean {
        if (!state.value.linked) return false
        val prompted = synchronized(lock) { data.optBoolean("notificationSetupPrompted") }
        return !prompted
    }

    fun markNotificationSetupPrompted() {
        save { it.put("notificationSetupPrompted", true) }
    }

    fun setSyncServiceActive(active: Boolean) {
        loopOwner.setService(active && enabled && !disposed)
    }

    internal fun backgroundRuntimeHealth(
        networkAvailable: Boolean = true, idleRestricted: Boolean = false
    ): BackgroundRuntimeHealth = synchronized(approvalStateLock) {
        // Read loop ownership, transport progress and the watch signature as one snapshot.
        val current = state.value
        val interests = notificationInterests(current)
        val linkId = link()?.optString("linkId")
        val interestSignature = linkId?.let { notificationSignature(current, interests, it) }
        // A notification stream is required only when the desktop is online, the session is shared
        // and it advertises notifications; otherwise the stream counts as healthy.
        val required = current.desktopOnline && current.sharedSession &&
            "notifications" in current.capabilities
        BackgroundRuntimeHealth(
            loopActive = loopOwner.isLoopActive,
            transportProgressAt = lastTransportProgressAt,
            pollSuccessAt = lastSuccessfulPollAt,
            streamHealthy = !required || notificationSubscriptionReady(
                notificationStream, current.sharedConnectionEpoch,
                interestSignature != null && interestSignature == notificationWatchSignature
            ),
            notificationSubscriptionRequired = required,
            networkAvailable = networkAvailable, idleRestricted = idleRestricted)
    }

    internal fun maintainBackgroundTransport(networkChanged: Boolean = false) {
        // Background upkeep applies only to an enabled, linked, undisposed host that has opted
        // into background sync.
        if (!enabled || disposed || !state.value.linked || !state.value.backgroundEnabled) return
        val health = backgroundRuntimeHealth()
        val stale = networkChanged ||
            health.needsRestart(SystemClock.elapsedRealtime())
        if (networkChanged || stale) {
            // Cancelling the poll and the socket, and clearing lastSocketAttempt, forces a fresh
            // socket attempt instead of waiting out the previous one.
            activePollCall?.cancel()
            socket?.cancel()
            socket = null
            lastSocketAttempt = 0L
            // Reset the visible connection state while the transport restarts.
            mutableState.update {
                it.copy(
                    connected = false,
                    gatewayStatus = null,
                    status = "正在恢复后台连接…",
                    fastModeNotice = null,
                    desktopFastMode = DesktopFastMode(),
                    pendingFastModeUpdate = null
                )
            }
        }
        loopOwner.ensureOwnedLoop()
        requestGatewayStatus()
        wake.trySend(Unit)
        postPendingNotifications()
    }

    private fun closeTransport() {
        synchronized(lock) {
            // The reassembler is reset to the current generation without bumping it, which drops
            // buffered fragments while keeping calls of the current generation valid.
            payloadReassembler.reset(transportGeneration.get())
        }
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, "Background sync paused")
        socket = null
    }

}
