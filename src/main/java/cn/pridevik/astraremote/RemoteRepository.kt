/*
 * Holds one desktop host's pairing record, relay transport and mirrored conversation state: the
 * JSON document loaded from SecureStore is the persisted copy, and mutableState is what the UI
 * observes. A poll loop started through loopOwner registers the device, long-polls the relay
 * mailbox, decrypts each envelope and passes the inner payload to process, which applies status,
 * approvals, notifications and watch events. Requests go out through rpc, which parks a deferred
 * in calls, encrypts the payload via send and waits until process completes it. Async steps
 * capture transportGeneration, the link id and often the connection epoch, and drop their results
 * once any of these has changed.
 */
package cn.pridevik.astraremote

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reported when an rpc.error with code ASYNC_QUESTION_REPLY_UNCERTAIN arrives for a question whose
 * submission ApprovalPersistence recorded and no call is waiting for it. An approval.invalidated
 * that finds this message as the current error leaves it in place instead of replacing it.
 */
private const val QUESTION_REPLY_UNCERTAIN_MESSAGE = "回答可能已提交，请同步查看电脑结果"

/**
 * Five minutes in elapsed-realtime millis (5 × 60,000 = 300,000). A thread created by sendText
 * stays in unlistedCreatedThreadIds until elapsed time reaches its creation time plus this value,
 * so catalog merges keep it listed while the desktop list has not returned it yet. For example, a
 * thread created at elapsed 1,000,000 is pruned by the first loadThreads apply at or after
 * 1,300,000.
 */
private const val CREATED_THREAD_CATALOG_GRACE_MILLIS = 5 * 60_000L

/**
 * hostId keys notifications and defaults to LEGACY_HOST_ID, and storeNamespace picks the
 * SecureStore record and defaults to hostId. A supplied relayClient replaces the client built
 * below, including its timeouts. pairingGuard receives the desktop id from a scanned code together
 * with the pairing operation; the default just runs the operation.
 */
class RemoteRepository(
  internal val context: Context,
  val hostId: String = LEGACY_HOST_ID,
  storeNamespace: String = hostId,
  relayClient: OkHttpClient? = null,
  internal val account: RelayAccount = cloudAccount(context),
  private val pairingGuard: suspend (String, suspend () -> Unit) -> Unit = { _, operation -> operation() }
) {
  // SupervisorJob keeps one failed child from cancelling the others. dispose cancels this scope,
  // which ends the poll loop and every job launched from it.
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Connects within 15 s, reads and writes within 35 s, and bounds a whole call at 45 s.
  // Connection retries and redirects are off, so OkHttp sends each request once and returns a 3xx
  // response instead of following it.
  private val http = relayClient ?: OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(35, TimeUnit.SECONDS)
    .writeTimeout(35, TimeUnit.SECONDS)
    .callTimeout(45, TimeUnit.SECONDS)
    .retryOnConnectionFailure(false)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

  // The store is read once at construction. The in-memory JSONObject below is then the working
  // copy, and save writes it back whole.
  private val store = SecureStore(context, storeNamespace)
  // When reading fails, a document holding only storageError=true is used instead, so the
  // repository can still be constructed. State then carries the storage error, connectionMetadata
  // reports storage as not ready, and ensureRegistered and drawer changes refuse to run. A
  // successful read is written back at once only when migrateSavedRelayOrigin reports that it
  // changed the record.
  private val data = runCatching {
    store.read().also { persisted ->
      if (migrateSavedRelayOrigin(persisted)) store.write(persisted)
    }
  }.getOrElse { JSONObject().put("storageError", true) }
  // lock guards data and all store writes and clears. approvalStateLock serialises multi-step
  // transitions such as status handling, approvals and watch changes. Nested blocks take
  // approvalStateLock first and lock inside it.
  internal val lock = Any()
  internal val approvalStateLock = Any()
  // Serialises pollOnce, so two callers cannot read the same mailbox cursor and commit overlapping
  // checkpoints.
  private val pollLock = Mutex()
  // Held by postPendingNotifications, so only one dispatch runs at a time and the one-second
  // throttle on lastNotificationDispatch is read and written together.
  private val notificationDispatchLock = Any()
  // Access-ordered (third argument true), so keys.first() is the least recently read image, and
  // readMessageImage evicts from that end. Guarded by its own monitor. It is cleared on dispose,
  // reset and revoke, and by status updates that change the roots or report the desktop offline.
  private val messageImages = LinkedHashMap<String, ComposerImage>(16, 0.75f, true)
  // Stream of watched notification thread ids and revisions. resetNotificationWatch replaces it
  // wholesale, and snapshots and signals advance it, all under approvalStateLock.
  private var notificationStream = NotificationStream()
  private var notificationWatchJob: Job? = null
  // Bumped by resetNotificationWatch and by each new watch in requestNotificationRecovery. A watch
  // job applies its result or its failure only while the value it captured still equals this one.
  private var notificationWatchGeneration = 0L
  // Elapsed time of the last batch that posted at least one notification. postPendingNotifications
  // skips calls made within 1,000 ms of it.
  private var lastNotificationDispatch = 0L
  // Elapsed time of the last applied snapshot or failed watch. requestNotificationRecovery skips
  // an unforced rewatch with an unchanged signature for 30,000 ms after it.
  private var lastNotificationWatchAt = 0L
  // Thread id from a tapped notification. It is kept until a status with desktopOnline and
  // sharedSession arrives; process then clears it and opens or rewatches that thread once.
  @Volatile
  private var notificationThread: String? = null
  // The latest pinned-thread fetch. A new hydration or a first-page catalog load cancels it.
  private var pinnedThreadHydrationJob: Job? = null
  // Signature of the last snapshot applied by applyNotificationSnapshot, blank after a reset or a
  // failed watch. Health checks and syncForWorker treat the notification watch as current only
  // when this equals a signature freshly built from state.
  private var notificationWatchSignature = ""
  // Last accepted scope revision and revision. Snapshots it does not permit are rejected as stale.
  private var notificationSnapshotVersion = NotificationSnapshotVersion()
  // notificationRetryGate throttles notification-watch attempts keyed by signature. watchRetryGate
  // throttles automatic thread-watch recovery keyed by the recovery key built in
  // prepareWatchRecovery.
  private val notificationRetryGate = NotificationRetryGate()
  private val watchRetryGate = NotificationRetryGate()
  // Subscription ids already handed to unwatchLater, in insertion order. A repeated id is not
  // unsubscribed twice, and the set is trimmed from its oldest end down to
  // MAX_RETIRED_WATCH_SUBSCRIPTIONS.
  private val retiredWatchSubscriptions = linkedSetOf<String>()
  // Holds signals for threads the stream does not cover yet, until a snapshot authorizes them.
  // Cleared by resetNotificationWatch.
  private val notificationDiscoveryBuffer = NotificationDiscoveryBuffer()
  // registrationLock serialises ensureRegistered. modelRefreshLock is only try-locked, so a second
  // refreshModels call made while one is running returns at once.
  private val registrationLock = Mutex()
  private val modelRefreshLock = Mutex()
  // Pending requests by id. rpc and artifactRequest insert an entry before sending and remove it
  // in finally. process completes entries from rpc.result, artifact.result or rpc.error.
  // Disabling, disposal, device reset and resetLocal cancel and clear them all.
  internal val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
  // Try-locked by fetchArtifact, so a second transfer fails instead of queueing.
  // artifactDownloadJob is the handle that cancelArtifactDownload cancels.
  private val artifactDownloadLock = Mutex()
  @Volatile
  internal var artifactDownloadJob: Job? = null
  // Catalog version. First-page loads, archives, thread creation and cancelStartupCatalog
  // increment it, and a thread/list reply is applied only if this still equals the value captured
  // when the read started. Appends reuse the current value without bumping it.
  internal val threadCatalogGeneration = AtomicLong()
  // Admits one catalog read per ThreadCatalogAuthority. A second read for the same authority, made
  // while one is in flight, returns without sending a request.
  private val threadCatalogReads = ScopedReadGate()
  // Remembers which authority already has a root snapshot or a loaded tail, so onlyIfMissing reads
  // can be skipped and head refreshes can keep later pages.
  internal val threadCatalogCache = ThreadCatalogCache()
  // Each catalog read takes a new ticket, and only the read holding the newest ticket clears
  // threadCatalogLoading. An older read that finishes late therefore cannot hide the loading state
  // of a newer one.
  private val catalogProgressTicket = AtomicLong()
  // Maps thread id to an elapsed-realtime deadline for threads created here but not yet returned
  // by thread/list. Merges keep these rows listed until the desktop returns them, they drop out of
  // state, or the deadline passes.
  private val unlistedCreatedThreadIds = LinkedHashMap<String, Long>()
  // The running automatic catalog job and the startup owner it was launched for.
  // deferredStartupCatalog holds an owner whose catalog waits while the selected watch has
  // priority.
  private var automaticCatalogJob: Job? = null
  private var automaticCatalogScope: StartupSyncScope? = null
  private var deferredStartupCatalog: StartupSyncScope? = null
  // Admits runCommand blocks. acquire returns null when no token is available, and release decides
  // whether commandBusy is recomputed.
  internal val commandGate = CommandGate()
  // Number of runAction blocks still running. busy stays true until this falls back to zero.
  internal val actionCount = AtomicInteger()
  // Bumped when a pollOnce pass drains the mailbox or reads its ten pages. syncForWorker compares
  // it with the value read before it started, so only a poll that finished afterwards counts.
  private val successfulPollGeneration = AtomicLong()
  // Bumped after each processed status payload. A status probe captures it when sent and discards
  // its reply if another status was processed in the meantime; syncForWorker uses it the same way
  // to require a fresh status.
  private val gatewayStatusGeneration = AtomicLong()
  internal var gatewayStatusJob: Job? = null
  // Elapsed time of the last status probe. Starting at minus GATEWAY_STATUS_MIN_MS makes now minus
  // this at least that minimum, even at elapsed time zero.
  internal var lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
  // Elapsed-realtime stamps written from the poll loop and process and read from other threads,
  // hence volatile. Zero means nothing has happened since the last reset.
  @Volatile
  internal var lastGatewayStatusAt = 0L
  @Volatile
  internal var lastSuccessfulPollAt = 0L
  // Set when a poll loop starts. backgroundRuntimeHealth reports it as lastProgressAt.
  @Volatile
  internal var lastTransportProgressAt = 0L
  // Wall-clock millis of the last payload that process accepted. The poll loop marks the desktop
  // offline once 90,000 ms pass without one.
  private var lastDesktopActivity = 0L
  // Wall-clock millis of the last socket attempt. The loop reopens the socket only after 30,000 ms
  // with no socket, and setting this to 0 makes the next round try at once.
  internal var lastSocketAttempt = 0L
  // The relay WebSocket, or null. A poll round opens one when it is missing and the 30 s gate has
  // passed.
  internal var socket: WebSocket? = null
  // Conflated, so any number of trySend calls made before the loop waits collapse into one
  // wake-up. dispose closes the channel, which makes awaitPollWake return false and ends the poll
  // loop at its next wait.
  internal val wake = Channel<Unit>(Channel.CONFLATED)
  // The last opened thread is restored only while a link is saved and the id is not blank;
  // otherwise the UI starts with no selection.
  private val restoredThread = data.optString("lastThreadId")
    .takeIf { data.has("link") && it.isNotBlank() }
  // Initial state rebuilt from the persisted record. The flags come from which keys exist,
  // approvals and the drawer come from their persistence helpers, and a storage failure becomes an
  // error asking the user to reset pairing.
  internal val mutableState = MutableStateFlow(
    RemoteState(
      registered = data.has("token"),
      linked = data.has("link"),
      threadId = restoredThread,
      pairing = data.has("pendingPairing"),
      approvals = ApprovalPersistence.restore(data),
      history = if (restoredThread != null) {
        HistoryWindow(restoredThread, 1)
      } else {
        HistoryWindow()
      },
      respondingApprovalIds = ApprovalPersistence.respondingIds(data),
      conversationDrawer = ConversationDrawerState.restore(data),
      cloudLoginRequired = !account.state.value.authenticated,
      error = data.optBoolean("storageError")
        .takeIf { it }
        ?.let { "设备安全存储不可用，请在设置中重置本机配对后重试。" },
      backgroundEnabled = data.optBoolean("backgroundEnabled"),
      deviceId = data.optString("deviceId")
    )
  )
  val state: StateFlow<RemoteState> = mutableState
  // Starts and stops the poll loop based on visibility, the sync service and worker calls. start
  // launches launchPollLoop, stop closes the transport, and onEnable wakes the loop.
  private val loopOwner = SyncLoopOwner(
    scope = scope,
    start = ::launchPollLoop,
    stop = ::closeTransport,
    onEnable = { wake.trySend(Unit) }
  )
  // Relay request budget fed with both elapsed and wall-clock time. Requests consult it before
  // sending, and the poll loop waits out its remaining delay.
  internal val relayRateLimit = RelayRequestBudget(SystemClock::elapsedRealtime, System::currentTimeMillis)
  // Set only by dispose and never cleared. Most entry points return or throw once it is true.
  @Volatile
  internal var disposed = false

  // Cleared by setConnectionEnabled(false) and by dispose. It is written under lock but read
  // without it on many paths, hence volatile.
  @Volatile
  internal var enabled = true

  // Whether this host is the one in use. setActiveHost(false) cancels downloads and drops models
  // and fast-mode state.
  @Volatile
  internal var activeHost = true
    private set

  // Prefixed to notification titles, as "name · title", when not blank.
  @Volatile
  private var notificationHostName = ""
  // The GET messages or links call in flight. reconnect and maintainBackgroundTransport cancel it
  // to abort a long poll, and api clears it only when it still points at api's own call.
  @Volatile
  internal var activePollCall: Call? = null
  // Transport version, incremented by setConnectionEnabled, dispose, resetLocal and a
  // retired-device reset. Work captures it when it starts and treats any difference as a changed
  // connection, either dropping its results or throwing CancellationException.
  internal val transportGeneration = AtomicLong()
  // Reassembles multi-part payloads, with elapsed time used for expiry. It is reset with the
  // current or new generation when the transport closes or changes.
  internal val payloadReassembler = PayloadReassembler { SystemClock.elapsedRealtime() }
  // Increasing request revisions for model selections and fast-mode updates. requestFastMode
  // compares against fastModeRevision to tell whether another request followed its own.
  private val modelSelectionRevision = AtomicLong()
  private val fastModeRevision = AtomicLong()

  // Follows the cloud account. Each state goes to the collector, and a revision different from the
  // last one seen also requests an automatic catalog refresh. Because the starting revision is
  // read before collecting, an emission that repeats the current state triggers no refresh.
  init {
    scope.launch {
      var revision = account.state.value.revision
      val collector = CloudAccountStateCollector(this@RemoteRepository, revision)
      account.state.collect { accountState ->
        collector.emit(accountState)
        if (accountState.revision != revision) {
          revision = accountState.revision
          requestAutomaticCatalogRefresh()
        }
      }
    }
  }

  // optString yields an empty string for a missing key, so callers test isBlank rather than null.
  internal fun readString(key: String): String = synchronized(lock) { data.optString(key) }

  /** Returns a detached copy of the saved link record. */
  internal fun link(): JSONObject? = synchronized(lock) {
    data.optJSONObject("link")?.let { JSONObject(it.toString()) }
  }

  // Applies block to the in-memory document and writes the whole document, all under lock. After
  // dispose it throws IllegalStateException before changing anything.
  private fun save(block: (JSONObject) -> Unit) {
    synchronized(lock) {
      check(!disposed) { "主机已移除" }
      block(data)
      store.write(data)
    }
  }

  /** Persists only while the given transport generation is still the current one. */
  internal fun saveForTransport(generation: Long, block: (JSONObject) -> Unit) {
    // The CancellationException thrown here is the type coroutine code treats as cancellation.
    // Callers that rethrow cancellation therefore pass it up without reporting an error, and
    // nothing is written.
    synchronized(lock) {
      if (disposed || !enabled || transportGeneration.get() != generation) {
        throw CancellationException("主机连接已改变")
      }
      block(data)
      store.write(data)
    }
  }

  // Prefers the confirmed link over a pending pairing. A missing or blank desktopId gives null.
  internal fun desktopIdentity(): String? = synchronized(lock) {
    val record = data.optJSONObject("link") ?: data.optJSONObject("pendingPairing")
    record?.optString("desktopId")?.takeIf { it.isNotBlank() }
  }

  // Builds a diagnostics snapshot under lock. The desktop id, fingerprint and version are reported
  // only for a fully paired, readable record.
  internal fun connectionMetadata(): HostConnectionMetadata = synchronized(lock) {
    val link = data.optJSONObject("link")
    val storageReady = !disposed && !data.optBoolean("storageError")
    // Paired only when the link record and this device's own keys are all present.
    val paired = storageReady && link != null &&
      listOf("linkId", "desktopId", "desktopPublicKey", "secret").all { link.optString(it).isNotBlank() } &&
      data.optString("privateKey").isNotBlank() &&
      data.optString("publicKey").isNotBlank() &&
      data.optString("deviceId").isNotBlank()
    // Hex SHA-256 of the desktop public key.
    val fingerprint = if (paired) {
      // Masking with 0xff keeps negative bytes two hex digits wide; for example, byte -1 becomes
      // "ff" and 10 becomes "0a". A key that fails to decode gives a null fingerprint rather than
      // an exception.
      runCatching {
        MessageDigest.getInstance("SHA-256")
          .digest(ProtocolCrypto.decode(checkNotNull(link).getString("desktopPublicKey")))
          .joinToString("") { "%02x".format(it.toInt() and 0xff) }
      }.getOrNull()
    } else {
      null
    }
    val gatewayStatusAt = lastGatewayStatusAt
    val successfulPollAt = lastSuccessfulPollAt
    val desktopId = link?.optString("desktopId")?.takeIf { paired && it.isNotBlank() }
    val desktopVersion = state.value.desktopVersion
    HostConnectionMetadata(
      paired,
      storageReady,
      gatewayStatusAt,
      successfulPollAt,
      desktopId,
      fingerprint,
      if (paired) desktopVersion else null
    )
  }

  internal fun updateHostDisplayName(name: String) {
    notificationHostName = name
  }

  // Each call with false cancels downloads. The state reset runs only on a true-to-false change,
  // so repeated false calls leave state alone.
  internal fun setActiveHost(value: Boolean) {
    val wasActive = activeHost
    activeHost = value
    if (!value) {
      cancelArtifactDownload()
      if (wasActive) {
        mutableState.update {
          it.copy(
            artifactDownload = null,
            fastMode = DesktopFastMode(),
            models = emptyList()
          )
        }
      }
    }
  }

    // Does nothing when disposed or when value already matches. The new generation is created
    // under lock, so saveForTransport and in-flight replies see the change before anything else is
    // torn down.
    internal fun setConnectionEnabled(value: Boolean) {
        synchronized(approvalStateLock) {
            if (disposed || enabled == value) return
            synchronized(lock) {
                enabled = value
                this.transportGeneration.incrementAndGet().let(payloadReassembler::reset)
            }
            // Both directions drop the startup catalog, because its owner carries the old
            // generation.
            cancelStartupCatalog()
            // Disabling removes the loop's visibility and service interest, stops the notification
            // watch and status probe, closes the socket, cancels all OkHttp calls and fails every
            // waiting rpc.
            if (!value) {
                loopOwner.setVisible(false)
                loopOwner.setService(false)
                resetNotificationWatch()
                gatewayStatusJob?.cancel()
                gatewayStatusJob = null
                lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
                lastGatewayStatusAt = 0L
                lastSuccessfulPollAt = 0L
                closeTransport()
                http.dispatcher.cancelAll()
                calls.values.forEach { it.cancel(CancellationException("主机连接已断开")) }
                calls.clear()
            }
            // Enabling keeps the connection flags as they are until the next poll round sets them.
            // Fast-mode state is dropped in both directions because it belongs to the old
            // transport.
            mutableState.update {
                it.copy(
                    connected = if (value) it.connected else false,
                    desktopOnline = if (value) it.desktopOnline else false,
                    gatewayCanControl = if (value) it.gatewayCanControl else false,
                    statusText = if (value) "正在连接主机…" else "主机连接已断开",
                    connectionEnabled = value,
                    fastMode = DesktopFastMode(),
                    pendingFastModeUpdate = null
                )
            }
            // Wakes the loop so reconnection starts without waiting out the three-second idle
            // timeout.
            if (value) wake.trySend(Unit)
        }
    }

    // Disposal is irreversible for this repository: stop accepting work and release
    // sockets, calls and channels without waiting for the network.
    internal fun dispose(cancelNotifications: Boolean = true) {
        // disposed and enabled are set under lock before anything else, so save, saveForTransport
        // and requireConnection refuse new work while the rest is released. With
        // cancelNotifications=false, this host's posted notifications stay on screen.
        synchronized(approvalStateLock) {
            synchronized(lock) {
                disposed = true
                enabled = false
                transportGeneration.incrementAndGet().let(payloadReassembler::reset)
            }
            cancelStartupCatalog()
            scope.cancel()
            closeTransport()
            // Stop every in-flight call immediately and drop pooled connections.
            http.dispatcher.cancelAll()
            http.connectionPool.evictAll()
            calls.values.forEach { it.cancel() }
            calls.clear()
            // Closing wake makes awaitPollWake return false, which ends the poll loop at its next
            // wait.
            wake.close()
            synchronized(messageImages) { messageImages.clear() }
            if (cancelNotifications) RemoteNotifications.cancelHost(context, hostId)
        }
    }

    // Throws IllegalStateException via error, with the removal message taking precedence over the
    // disconnection message.
    internal fun requireConnection() {
        if (disposed || !enabled) {
            error(if (disposed) "主机已移除" else "主机连接已断开")
        }
    }

    // The context parameter shadows the field; each call passes the field.
    private fun cancelRemoteNotification(context: Context, id: String) {
        RemoteNotifications.cancel(context, id, hostId)
    }

    // Also clears the fast-mode uncertainty note while leaving the pending update itself in place.
    fun clearError() {
        mutableState.update {
            it.copy(
                error = null,
                pendingFastModeUpdate = it.pendingFastModeUpdate?.copy(uncertaintyMessage = null)
            )
        }
    }

    fun reportError(message: String) {
        mutableState.update { it.copy(error = message) }
    }

    // The new drawer is written to a copy of the document first and copied into data only after
    // that write succeeds. A failed write therefore leaves both data and state unchanged. Throws
    // when disposed or when storage is broken.
    private fun updateConversationDrawer(transform: (ConversationDrawerState) -> ConversationDrawerState) {
        synchronized(lock) {
            if (disposed) error("主机已移除")
            if (data.optBoolean("storageError")) error("设备安全存储不可用，请先修复本机配对。")
            val drawer = transform(state.value.conversationDrawer)
            store.write(JSONObject(data.toString()).also { updated -> drawer.writeTo(updated) })
            drawer.writeTo(data)
            mutableState.update { it.copy(conversationDrawer = drawer) }
        }
    }

    // Pinning a thread that is not in the loaded catalog fetches it through hydratePinnedThreads.
    fun toggleThreadPin(id: String) {
        updateConversationDrawer { it.togglePin(id) }
        hydratePinnedThreads()
    }

    fun setConversationDirectoryExpanded(key: String, expanded: Boolean) {
        updateConversationDrawer { drawer -> drawer.setExpanded(key, expanded) }
    }

    // Finds the directory's current expanded flag by grouping the loaded threads, then flips it.
    // An unknown key does nothing.
    fun toggleConversationDirectory(key: String) {
        val current = state.value
        val directory = groupConversationThreads(
            current.threads, current.conversationDrawer, current.threadId, "", current.projectRoots
        ).directories.firstOrNull { it.key == key } ?: return
        setConversationDirectoryExpanded(key, !directory.expanded)
    }

    val isOnScreen: Boolean
        get() = loopOwner.isVisible

    // The loop counts as visible only while enabled and not disposed. wasForeground is read before
    // the change so the transition can be detected.
    fun setOnScreen(visible: Boolean) {
        val foreground = visible && enabled && !disposed
        val wasForeground = isOnScreen
        val scheduled = loopOwner.setVisible(foreground)
        if (foreground) {
            // Repair a silent watch only when the loop was newly scheduled for the foreground.
            if (scheduled && needsForegroundWatchRecovery(
                    state.value, SystemClock.elapsedRealtime() - lastSuccessfulPollAt)) {
                requestWatchRecovery()
            }
            // Coming to the foreground also posts any notifications still pending.
            postPendingNotifications()
        }
        // Leaving the foreground while background sync stays on lets a deferred catalog run and
        // restarts notification recovery.
        if (wasForeground && !foreground && enabled && !disposed && state.value.backgroundEnabled) {
            releaseStartupAuxiliaryReads()
        }
    }

    // Tests whether the key exists, so an explicit false still counts as a chosen preference.
    fun hasBackgroundPreference(): Boolean = synchronized(lock) { data.has("backgroundEnabled") }

    // Offered only once a link exists, and only until markNotificationSetupPrompted stores the
    // flag.
    fun shouldOfferNotificationSetup(): Boolean {
        if (!state.value.linked) return false
        val prompted = synchronized(lock) { data.optBoolean("notificationSetupPrompted") }
        return !prompted
    }

    fun markNotificationSetupPrompted() {
        save { it.put("notificationSetupPrompted", true) }
    }

    // The service keeps the loop running only while the connection is enabled and the repository
    // is not disposed.
    fun setSyncServiceActive(active: Boolean) {
        loopOwner.setService(active && enabled && !disposed)
    }

    // Builds the report that BackgroundRuntimeHealth judges restarts from. Notification metadata
    // counts as ready when notifications are not required, that is, when the desktop is offline,
    // the session is not shared, or the desktop lacks the notifications capability.
    internal fun backgroundRuntimeHealth(
        networkAvailable: Boolean = true, idleRestricted: Boolean = false
    ): BackgroundRuntimeHealth = synchronized(approvalStateLock) {
        // Read loop ownership, transport progress and the watch signature as one snapshot.
        val current = state.value
        val interests = notificationInterests(current)
        val linkId = link()?.optString("linkId")
        val interestSignature = linkId?.let { notificationSignature(current, interests, it) }
        val required = current.desktopOnline && current.sharedSession &&
            "notifications" in current.capabilities
        BackgroundRuntimeHealth(
            loopActive = loopOwner.isLoopActive,
            lastProgressAt = lastTransportProgressAt,
            lastPollAt = lastSuccessfulPollAt,
            metadataReady = !required || notificationSubscriptionReady(
                notificationStream, current.sharedConnectionEpoch,
                interestSignature != null && interestSignature == notificationWatchSignature
            ),
            hasNotificationInterests = required,
            networkAvailable = networkAvailable, idleRestricted = idleRestricted)
    }

    // Background-only upkeep: returns unless enabled, linked and background sync is on. On a
    // network change or a stale health report it cancels the poll call and socket and clears
    // lastSocketAttempt, so the next round opens a socket at once. In every case that passes the
    // first check, it ensures the loop, asks for status, wakes the loop and posts pending
    // notifications.
    internal fun maintainBackgroundTransport(networkChanged: Boolean = false) {
        if (!enabled || disposed || !state.value.linked || !state.value.backgroundEnabled) return
        val health = backgroundRuntimeHealth()
        val stale = networkChanged ||
            health.needsRestart(SystemClock.elapsedRealtime())
        if (networkChanged || stale) {
            activePollCall?.cancel()
            socket?.cancel()
            socket = null
            lastSocketAttempt = 0L
            // Reset the visible connection state while the transport restarts.
            mutableState.update {
                it.copy(
                    connected = false,
                    statusText = "正在恢复后台连接…",
                    fastMode = DesktopFastMode(),
                    pendingFastModeUpdate = null
                )
            }
        }
        loopOwner.ensureOwnedLoop()
        requestGatewayStatus()
        wake.trySend(Unit)
        postPendingNotifications()
    }

    // Resetting the reassembler with the current generation discards partly received payloads.
    // Code 1000 is a normal WebSocket closure.
    internal fun closeTransport() {
        synchronized(lock) {
            payloadReassembler.reset(transportGeneration.get())
        }
        socket?.close(1000, "Background sync paused")
        socket = null
    }


    // Returns true without doing work when sync is off, there is no link, or the repository is
    // disabled. Otherwise it registers, starts the loop and forces a status probe. It then waits
    // up to 35 s, checking every 250 ms, for a poll and a status that both completed after the
    // call began, plus a notification watch whose signature matches state. It returns false on
    // timeout. Registration errors propagate, and the worker mark is removed in every case.
    suspend fun syncForWorker(): Boolean {
        if (!enabled || disposed || !state.value.backgroundEnabled || !state.value.linked) {
            return true
        }
        // Captured before anything starts, so only progress made by this call can satisfy the
        // wait.
        val pollStartedAfter = successfulPollGeneration.get()
        val statusStartedAfter = gatewayStatusGeneration.get()
        loopOwner.beginWorker()
        return try {
            ensureRegistered()
            start()
            requestGatewayStatus(force = true)
            wake.trySend(Unit)
            // Waits until a poll, a gateway status reply and the notification watch are all fresh.
            withTimeoutOrNull(35_000L) {
                while (true) {
                    val ready = synchronized(approvalStateLock) {
                        val currentState = state.value
                        val signature = link()?.optString("linkId")
                            ?.let { linkId ->
                                notificationSignature(
                                    currentState, notificationInterests(currentState), linkId)
                            }
                        val notificationReady = notificationSubscriptionReady(
                            notificationStream,
                            currentState.sharedConnectionEpoch,
                            signature != null &&
                                notificationWatchSignature.isNotBlank() &&
                                notificationWatchSignature == signature)
                        freshWorkerSyncReady(
                            currentState,
                            before = pollStartedAfter,
                            now = successfulPollGeneration.get(),
                            notificationReady = notificationReady,
                            gatewayFresh = gatewayStatusGeneration.get() > statusStartedAfter)
                    }
                    if (ready) {
                        break
                    }
                    delay(250L)
                }
                postPendingNotifications()
                true
            } ?: false
        } finally {
            loopOwner.endWorker()
        }
    }

    // Ignores ids that are blank or longer than 256 characters. When the desktop cannot serve the
    // thread yet, the id is parked in notificationThread and the loop is started; the next status
    // from a shared, online desktop then opens it.
    fun openNotificationThread(id: String) {
        if (id.isBlank() || id.length > 256 || !enabled || disposed) return
        val currentState = state.value
        if (!currentState.linked || !currentState.desktopOnline || !currentState.sharedSession) {
            notificationThread = id
            start()
            wake.trySend(Unit)
            return
        }
        scope.launch {
            runCatching {
                // Opens a different thread, rewatches the same thread when its watch looks silent,
                // or just wakes the loop.
                if (state.value.threadId != id) {
                    openThread(id)
                } else if (
                    needsForegroundWatchRecovery(
                        state.value,
                        SystemClock.elapsedRealtime() - lastSuccessfulPollAt)
                ) {
                    recoverWatch()
                } else {
                    wake.trySend(Unit)
                }
            }.onFailure { throwable ->
                reportError(throwable.message ?: "无法打开通知会话")
            }
        }
    }

    // Posts at most four pending notices per call and at most one posting batch per second. Only
    // notices that notifyRemote reports as shown are marked posted in the ledger. The throttle
    // stamp moves only when at least one was shown, so a batch where nothing was shown can be
    // retried at once.
    fun postPendingNotifications() {
        synchronized(approvalStateLock) {
            synchronized(notificationDispatchLock) {
                if (!enabled || disposed || !state.value.linked) return
                val nowElapsed = SystemClock.elapsedRealtime()
                if (nowElapsed - lastNotificationDispatch < 1_000L) return
                val pending = synchronized(lock) { NotificationLedger.pending(data) }.take(4)
                var posted = false
                pending.forEach { notice ->
                    val title = notificationHostName.takeIf(String::isNotBlank)
                        ?.let { "$it · ${notice.title}" }
                        ?: notice.title
                    if (
                        notifyRemote(
                            context, title, notice.body, notice.id, notice.threadId, hostId)
                    ) {
                        save { NotificationLedger.posted(it, notice.id) }
                        posted = true
                    }
                }
                if (posted) {
                    lastNotificationDispatch = nowElapsed
                }
            }
        }
    }

    // Records the selected thread, its active turn and the turn statuses in the ledger.
    // processWatchEvent later asks the ledger whether a turn was observed before creating a
    // completion notice for it.
    private fun observeSelectedThread() {
        val currentState = state.value
        val activeThread = currentState.threadId ?: return
        save {
            NotificationLedger.observe(
                it,
                activeThread,
                currentState.turnId,
                currentState.history.turnStatuses)
        }
    }

    // Reconciles approval notices in the ledger with the approvals in state, passing the persisted
    // answered ids.
    private fun syncApprovalNotifications() {
        synchronized(approvalStateLock) {
            val currentState = state.value
            save {
                NotificationLedger.reconcileApprovals(
                    it, currentState.approvals, ApprovalPersistence.answeredIds(it))
            }
        }
    }

    // Invalidates any running notification watch by bumping its generation, and restores an empty
    // stream, version, retry gate and discovery buffer. With clearMetadata, all attention entries
    // in the ledger are resolved and their approval notifications cancelled.
    internal fun resetNotificationWatch(clearMetadata: Boolean = false) {
        synchronized(approvalStateLock) {
            notificationWatchGeneration++
            notificationWatchSignature = ""
            notificationWatchJob?.cancel()
            notificationWatchJob = null
            notificationStream = NotificationStream()
            notificationSnapshotVersion = NotificationSnapshotVersion()
            notificationRetryGate.reset()
            notificationDiscoveryBuffer.clear()
            if (clearMetadata) {
                val attentionIds = synchronized(lock) { NotificationLedger.attentionIds(data) }
                save { document ->
                    attentionIds.forEach { NotificationLedger.resolveAttention(document, it) }
                }
                attentionIds.forEach {
                    cancelRemoteNotification(context, NotificationLedger.approvalId(it))
                }
            }
        }
    }

    // Returns the saved interest list with the selected thread moved to the end, capped at the
    // last eight. For example, saved a..h plus selected i gives b..i, while saved a..h with
    // selected c gives a, b, d..h, c.
    private fun notificationInterests(current: RemoteState): List<String> {
        val baseline = synchronized(lock) { NotificationThreads.read(data) }
        val activeThread = current.threadId
        return if (activeThread == null) {
            baseline
        } else {
            (baseline.filterNot { it == activeThread } + activeThread).takeLast(8)
        }
    }

    // Newline-joined key of the link id, connection epoch, project roots and interests. A change
    // in any part makes the applied watch count as outdated.
    private fun notificationSignature(
        current: RemoteState,
        interests: List<String>,
        linkId: String
    ): String = listOf(
        linkId,
        current.sharedConnectionEpoch,
        current.projectRoots.joinToString("|"),
        interests.joinToString("|")).joinToString("\n")

    // The owner a startup catalog belongs to: link id, transport generation, thread, history
    // generation, epoch and roots. Null while disposed, disabled, unlinked, offline or without a
    // link id. Callers compare owners to tell whether a running or deferred catalog is still
    // current.
    private fun startupSyncScope(
        current: RemoteState = state.value
    ): StartupSyncScope? {
        if (disposed || !enabled || !current.linked || !current.desktopOnline) return null
        val linkId = link()?.optString("linkId")?.takeIf(String::isNotBlank) ?: return null
        return StartupSyncScope(
            linkId,
            transportGeneration.get(),
            current.threadId,
            current.historyGeneration,
            current.sharedConnectionEpoch,
            current.projectRoots)
    }

    // Parks the refresh in deferredStartupCatalog while the selected watch has priority, and
    // otherwise launches it for the current owner. Nothing happens without an owner.
    private fun requestAutomaticCatalogRefresh() {
        synchronized(approvalStateLock) {
            val currentState = state.value
            val owner = startupSyncScope(currentState) ?: return
            if (
                prioritizeSelectedWatch(
                    threadListOnScreen = isOnScreen,
                    state = currentState)
            ) {
                deferredStartupCatalog = owner
            } else {
                deferredStartupCatalog = null
                launchAutomaticCatalogRefresh(owner)
            }
        }
    }

    // Incrementing both counters makes any in-flight catalog read fail its apply check and lose
    // the right to clear the loading flag, which is cleared here instead.
    internal fun cancelStartupCatalog() {
        synchronized(approvalStateLock) {
            deferredStartupCatalog = null
            automaticCatalogScope = null
            automaticCatalogJob?.cancel()
            automaticCatalogJob = null
            threadCatalogReads.clear()
            threadCatalogGeneration.incrementAndGet()
            catalogProgressTicket.incrementAndGet()
            mutableState.update { it.copy(threadCatalogLoading = false) }
        }
    }


    // An active job for the same owner is kept. The job is created lazily and registered before it
    // starts, so its finally block can compare itself with automaticCatalogJob even if it
    // completes immediately. Only the job that is still registered clears the slot and requests
    // notification recovery.
    private fun launchAutomaticCatalogRefresh(owner: StartupSyncScope) {
        if (automaticCatalogScope == owner && automaticCatalogJob?.isActive == true) return
        automaticCatalogJob?.cancel()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                coroutineScope { runAutomaticCatalogRefresh(owner) }
            } finally {
                // Only the job that is still registered clears the slot.
                synchronized(approvalStateLock) {
                    if (automaticCatalogJob === coroutineContext[Job]) {
                        automaticCatalogJob = null
                        automaticCatalogScope = null
                        requestNotificationRecovery()
                    }
                }
            }
        }
        automaticCatalogScope = owner
        automaticCatalogJob = job
        job.start()
    }

    // Reads the catalog head and the models side by side under one startup owner.
    private fun CoroutineScope.runAutomaticCatalogRefresh(owner: StartupSyncScope) =
        LaunchAutomaticCatalogRefresh(this@RemoteRepository, owner)(this)

    // Runs one read of the automatic catalog only while owner is still current. Failures other
    // than cancellation are swallowed, which keeps one failed read from cancelling its siblings in
    // the surrounding coroutineScope.
    internal suspend fun automaticCatalogRead(
        owner: StartupSyncScope,
        read: suspend () -> Unit
    ) {
        synchronized(approvalStateLock) { if (startupSyncScope(state.value) != owner) return }
        try {
            read()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    // Releases a deferred startup catalog once the selected watch no longer needs priority.
    private fun releaseStartupAuxiliaryReads() {
        // A deferred catalog is dropped once its owner has changed or the watch has lost focus. It
        // is relaunched for the new owner only when mayReleaseStartupCatalog allows. Notification
        // recovery is requested on each call that passes the first check.
        synchronized(approvalStateLock) {
            if (disposed || !enabled) return
            val current = state.value
            val owner = startupSyncScope(current)
            val deferred = deferredStartupCatalog
            val focused = prioritizeSelectedWatch(isOnScreen, current)
            if (deferred != null && (deferred != owner || !focused)) {
                deferredStartupCatalog = null
                if (mayReleaseStartupCatalog(deferred, owner, focused)) {
                    launchAutomaticCatalogRefresh(checkNotNull(owner))
                }
            }
            requestNotificationRecovery()
        }
    }

    // Restarts the startup catalog when one is deferred or still running.
    private fun rebindDeferredStartupCatalog() {
        // openThread and createNewThread call this because the owner includes the thread and
        // history generation. A catalog launched or parked for the previous selection is cancelled
        // and requested again for the new one.
        synchronized(approvalStateLock) {
            if (deferredStartupCatalog == null && automaticCatalogJob?.isActive == true) {
                cancelStartupCatalog()
                requestAutomaticCatalogRefresh()
                return
            }
            deferredStartupCatalog ?: return
            cancelStartupCatalog()
            requestAutomaticCatalogRefresh()
        }
    }

    // Asks the gateway for its status unless the relay budget or the refresh policy holds it back.
    private fun requestGatewayStatus(force: Boolean = false) {
        // Skipped when unlinked, when message posting is rate limited, or when
        // needsGatewayStatusRequest declines for the elapsed times. The probe captures the link
        // id, transport generation and status generation. Its reply reaches process as a status
        // payload only if the link and status generation are unchanged, and failures are ignored.
        synchronized(approvalStateLock) {
            if (!state.value.linked) return
            if (relayRateLimit.remainingMillis("POST", "/api/v1/messages") > 0L) return
            val currentLink = link() ?: return
            val currentId = currentLink.optString("linkId")
            val generation = transportGeneration.get()
            val now = SystemClock.elapsedRealtime()
            val activeProbe = gatewayStatusJob?.isActive == true
            if (!needsGatewayStatusRequest(
                    force, activeProbe, lastGatewayStatusAt != 0L,
                    now - lastGatewayStatusAt, now - lastGatewayStatusRequestAt
                )
            ) return
            val statusGeneration = gatewayStatusGeneration.get()
            lastGatewayStatusRequestAt = now
            gatewayStatusJob = scope.launch {
                try {
                    val status = rpc("remote/status")
                    synchronized(approvalStateLock) {
                        if (!state.value.linked) return@synchronized
                        val latestLink = link() ?: return@synchronized
                        if (latestLink.optString("linkId") != currentId) return@synchronized
                        if (gatewayStatusGeneration.get() != statusGeneration) return@synchronized
                        // The reply is copied before type is added, so the rpc result object
                        // itself is not modified.
                        process(
                            JSONObject(status.toString()).put("type", "status"),
                            generation, currentId,
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
        }
    }

    // Starts a notification watch only when the desktop is online, shared and advertises
    // notifications, the relay allows posting, and neither the selected watch nor a
    // new-conversation catalog has priority. An active watch job blocks a new one. Unless forced,
    // an unchanged signature applied within the last 30 s is left alone, and the retry gate can
    // also refuse.
    private fun requestNotificationRecovery(force: Boolean = false) {
        synchronized(approvalStateLock) {
            if (disposed || !enabled) return
            if (relayRateLimit.remainingMillis("POST", "/api/v1/messages") > 0L) return
            val current = state.value
            if (!current.linked || !current.desktopOnline || !current.sharedSession
                || "notifications" !in current.capabilities
            ) return
            if (prioritizeSelectedWatch(isOnScreen, current)) return
            val onScreen = isOnScreen
            val catalogRunning = automaticCatalogScope == startupSyncScope(current) &&
                automaticCatalogJob?.isActive == true
            if (prioritizeNewConversationCatalog(onScreen, current, catalogRunning)) return
            val ids = notificationInterests(current)
            val linkId = link()?.optString("linkId") ?: return
            val signature = notificationSignature(current, ids, linkId)
            if (notificationWatchJob?.isActive == true ||
                !force && signature == notificationWatchSignature &&
                SystemClock.elapsedRealtime() - lastNotificationWatchAt < 30_000L
            ) return
            if (!notificationRetryGate.claim(signature, SystemClock.elapsedRealtime())) return
            val generation = ++notificationWatchGeneration
            // Only a settled stream with a known epoch is kept as the fallback for a failed watch.
            val previousReady = notificationStream.takeUnless { it.pending || it.epoch == null }
            val versionAtStart = notificationSnapshotVersion
            // The pending stream covers the requested ids plus those the fallback stream already
            // watched, tagged with the current epoch.
            notificationStream = notificationStream.begin(
                ids.toSet() + (previousReady?.threadIds ?: emptySet()), current.sharedConnectionEpoch
            )
            notificationWatchJob = scope.launch {
                try {
                    val result = rpc(
                        "notification/watch",
                        JSONObject().put("threadIds", JSONArray(ids)).put("autoDiscover", true)
                    )
                    synchronized(approvalStateLock) {
                        // A rejected snapshot while the stream is still pending is handled as a failed watch.
                        if (generation == notificationWatchGeneration &&
                            link()?.optString("linkId") == linkId &&
                            state.value.linked &&
                            state.value.projectRoots == current.projectRoots &&
                            !applyNotificationSnapshot(result, signature) &&
                            notificationStream.pending
                        ) throw IOException("提醒快照已更新，正在重新获取")
                    }
                    postPendingNotifications()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The failure is applied only if nothing has moved on since the watch began:
                    // same generation, snapshot version, link, linked state, roots and epoch. The
                    // stream then falls back to the last settled stream, the signature is cleared
                    // so the next recovery rewatches, and the retry gate records the failure.
                    synchronized(approvalStateLock) {
                        if (generation == notificationWatchGeneration &&
                            notificationSnapshotVersion == versionAtStart &&
                            link()?.optString("linkId") == linkId &&
                            state.value.linked &&
                            state.value.projectRoots == current.projectRoots &&
                            state.value.sharedConnectionEpoch == current.sharedConnectionEpoch
                        ) {
                            val (recovered, signals) = notificationStream.recoverAfterFailure(
                                previousReady, current.sharedConnectionEpoch
                            )
                            notificationStream = recovered
                            applyNotificationSignals(signals)
                            notificationWatchSignature = ""
                            lastNotificationWatchAt = SystemClock.elapsedRealtime()
                            notificationRetryGate.failed(signature, lastNotificationWatchAt)
                        }
                    }
                    postPendingNotifications()
                    wake.trySend(Unit)
                }
            }
        }
    }

    // Throws when the snapshot's epoch differs from the shared epoch, and returns false when the
    // version rejects it as stale. Otherwise a single save persists the snapshot, its completions,
    // the stream signals and any staged signals up to the snapshot revision. Later staged signals
    // are then replayed through the stream, the new version and signature are recorded, and
    // notifications for attention that the snapshot resolved are cancelled.
    private fun applyNotificationSnapshot(result: JSONObject, signature: String): Boolean {
        val snapshot = NotificationSubscriptionSnapshot.parse(result)
        if (state.value.sharedConnectionEpoch?.let { it != snapshot.epoch } == true) throw IllegalArgumentException("电脑提醒连接已重建")
        if (!notificationSnapshotVersion.permits(
            snapshot.scopeRevision, snapshot.revision, notificationStream.revision
        )) return false
        val (snapshotStream, signals) = notificationStream.snapshot(
            snapshot.threadIds, snapshot.epoch, snapshot.revision
        )
        val authorizedStaged = notificationDiscoveryBuffer.authorize(snapshot)
        val previousAttention = synchronized(lock) { NotificationLedger.attentionIds(data) }
        save { next ->
            NotificationLedger.reconcileNoticeState(next, snapshot.value)
            for (notification in snapshot.completions) {
                val completion = JSONObject(notification.toString()).put("kind", "turn.completed")
                NotificationLedger.applyNotice(next, completion)
            }
            for (signal in signals) NotificationLedger.applyNotice(next, signal.value)
            // Staged signals are split by revision. With snapshot revision 10 and staged signals
            // at 9 and 12, the signal at 9 is written straight into the ledger, and the one at 12
            // goes through receive below after the stream has taken the snapshot.
            for (signal in authorizedStaged.filter { it.revision <= snapshot.revision }) {
                NotificationLedger.applyNotice(next, signal.value)
            }
        }
        notificationStream = snapshotStream
        for (signal in authorizedStaged.filter { it.revision > snapshot.revision }) {
            val (nextStream, accepted) = notificationStream.receive(signal)
            notificationStream = nextStream
            applyNotificationSignals(accepted)
        }
        notificationSnapshotVersion = NotificationSnapshotVersion(snapshot.scopeRevision, snapshot.revision)
        notificationWatchSignature = signature
        lastNotificationWatchAt = SystemClock.elapsedRealtime()
        val currentAttention = synchronized(lock) { NotificationLedger.attentionIds(data) }
        // Attention ids present before the save but not after it were resolved by this snapshot,
        // so their approval notifications are cancelled.
        for (resolvedId in previousAttention - currentAttention) {
            cancelRemoteNotification(context, NotificationLedger.approvalId(resolvedId))
        }
        return true
    }

    // Handles a snapshot pushed by the desktop. It is applied only when notifications are
    // available and the payload epoch equals the known shared epoch; a missing connectionEpoch
    // reads as an empty string and is rejected. Pending notifications are posted after any apply
    // call that returned, whether or not it accepted the snapshot.
    private fun processNotificationSnapshot(payload: JSONObject) {
        val posted = synchronized(approvalStateLock) {
            val current = state.value
            if (!current.linked || !current.desktopOnline || !current.sharedSession
                || "notifications" !in current.capabilities
            ) return@synchronized false
            val linkId = link()?.optString("linkId") ?: return@synchronized false
            if (current.sharedConnectionEpoch == null
                || payload.optString("connectionEpoch") != current.sharedConnectionEpoch
            ) return@synchronized false
            applyNotificationSnapshot(payload, notificationSignature(current, notificationInterests(current), linkId))
            true
        }
        if (posted) postPendingNotifications()
    }

    // Drops a signal whose epoch does not match. A signal for a thread the stream neither covers
    // nor awaits is staged; when staging accepts it, a forced watch starts so a snapshot can
    // authorize it. Otherwise the signal is fed to the stream and the accepted signals are
    // applied.
    private fun processNotification(payload: JSONObject) {
        val signal = NotificationSignal.parse(payload) ?: return
        synchronized(approvalStateLock) {
            val sharedConnectionEpoch = state.value.sharedConnectionEpoch
            if (sharedConnectionEpoch?.let { it != signal.epoch } == true) return
            if (signal.threadId !in notificationStream.threadIds &&
                signal.threadId !in notificationStream.awaitingThreadIds &&
                notificationDiscoveryBuffer.stage(signal, sharedConnectionEpoch)
            ) {
                requestNotificationRecovery(true)
                return
            }
            val (nextStream, accepted) = notificationStream.receive(signal)
            notificationStream = nextStream
            applyNotificationSignals(accepted)
        }
        postPendingNotifications()
    }

    // Writes all accepted signals in one save, then cancels approval notifications for signals
    // that resolve or answer an attention request.
    private fun applyNotificationSignals(signals: List<NotificationSignal>) {
        if (signals.isEmpty()) return
        save { next -> for (signal in signals) NotificationLedger.applyNotice(next, signal.value) }
        for (signal in signals.filter {
            it.value.optString("kind") in setOf("attention.resolved", "attention.answered")
        }) {
            val requestId = signal.value.optString("requestId")
            cancelRemoteNotification(context, NotificationLedger.approvalId(requestId))
        }
    }

    // The preference is persisted before state is updated, and start then runs the loop under the
    // new setting.
    fun setBackground(enabled: Boolean) {
        save { it.put("backgroundEnabled", enabled) }
        mutableState.update { it.copy(backgroundEnabled = enabled) }
        start()
    }

    // Ignored once disabled or disposed.
    fun start() {
        if (!enabled || disposed) return
        loopOwner.start()
    }


    private suspend fun awaitPollWake(): Boolean {
        // Returns on a wake signal or after three seconds at the latest;
        // false once the wake channel is closed.
        val next = withTimeoutOrNull(3_000) { wake.receiveCatching() } ?: return true
        next.exceptionOrNull()?.let { throw it }
        return !next.isClosed
    }

    // Runs one pass per wake or three-second timeout. When disabled or logged out, it closes the
    // transport and waits; when idle without background sync, it closes only the socket and waits.
    // Otherwise a round waits out the relay budget, registers, probes status, opens a socket when
    // due, polls the mailbox and updates connection state. A round whose generation has changed
    // leaves state alone.
    internal fun launchPollLoop() = scope.launch {
        var observedGeneration = transportGeneration.get()
        // Marks the loop's start as transport progress for health checks.
        lastTransportProgressAt = SystemClock.elapsedRealtime()
        while (isActive) {
            if (!enabled || disposed) {
                closeTransport()
                if (!awaitPollWake()) return@launch
                continue
            }
            if (!account.state.value.authenticated) {
                closeTransport()
                mutableState.update {
                    it.copy(
                        connected = false, desktopOnline = false,
                        statusText = "请登录云账户", cloudLoginRequired = true,
                    )
                }
                if (!awaitPollWake()) return@launch
                continue
            }
            // Only the socket is closed here; unlike closeTransport, partly assembled payloads are
            // kept.
            if (!isOnScreen && !state.value.backgroundEnabled) {
                socket?.close(1000, "App idle")
                socket = null
                if (!awaitPollWake()) return@launch
                continue
            }
            // Captured per round, so changes made during the round can be detected afterwards.
            observedGeneration = transportGeneration.get()
            try {
                // Wait out any relay backoff before the next round.
                val rateDelay = relayRateLimit.remainingMillis()
                if (rateDelay > 0L) {
                    delay(rateDelay)
                    // continue re-runs the enabled, login and visibility checks after the wait
                    // before any request goes out.
                    continue
                }
                // Register before polling the relay.
                ensureRegistered()
                requestGatewayStatus()
                // Wall-clock gate: a socket is attempted when none exists and more than 30,000 ms
                // have passed since the last attempt.
                if (System.currentTimeMillis() - lastSocketAttempt > 30_000 && socket == null) openSocket()
                pollOnce()
                // A generation change during the poll means this round's results belong to an old
                // transport, so no status is written.
                if (disposed || !enabled || transportGeneration.get() != observedGeneration) continue
                requestNotificationRecovery()
                // With no desktop payload for 90 s, the desktop is marked offline and fast-mode
                // state is dropped.
                if (System.currentTimeMillis() - lastDesktopActivity > 90_000) {
                    mutableState.update { it.copy(desktopOnline = false, fastMode = DesktopFastMode()) }
                }
                // A rate-limit error is cleared once a round succeeds. The mailbox variant is
                // cleared only when posting messages has budget again.
                mutableState.update {
                    val wasRateLimited = it.error == RelayRateLimit.MESSAGE ||
                        (it.error == RelayRequestBudget.MAILBOX_MESSAGE &&
                            relayRateLimit.remainingMillis("POST", "/api/v1/messages") == 0L)
                    it.copy(
                        connected = true,
                        error = if (wasRateLimited) null else it.error,
                        statusText = if (it.linked) {
                            if (it.desktopOnline) "已连接电脑 · 端到端加密" else "电脑离线 · 等待连接"
                        } else "已连接服务器 · 等待配对",
                    )
                }
            } catch (exception: CancellationException) {
                // Cancellation of a loop whose transport generation is no
                // longer current is swallowed; a live loop rethrows it.
                if (!isActive || (enabled && !disposed && transportGeneration.get() == observedGeneration)) throw exception
            } catch (exception: Exception) {
                // A 429 from the cloud account is fed into the relay budget, so the following
                // rounds back off.
                if (exception is CloudAccountException && exception.status == 429) {
                    relayRateLimit.rejected(null)
                }
                // Only the loop of the current generation reports failures. The status text
                // carries the message, and only the account-mismatch codes also set error.
                if (!disposed && enabled && transportGeneration.get() == observedGeneration) {
                mutableState.update {
                    it.copy(
                        connected = false,
                        fastMode = DesktopFastMode(),
                        statusText = exception.message ?: "连接失败，正在重试",
                        error = if (
                            exception is CloudAccountException &&
                            setOf("device_account_mismatch", "account_mismatch").contains(exception.code)
                        ) {
                            exception.message
                        } else {
                            it.error
                        },
                    )
                }
                }
            }
            if (!awaitPollWake()) return@launch
        }
    }


    // Runs when claimDevice reports device_reset_required. It removes the relay identity, link,
    // pairing, cursor and seen data but keeps the key pair, so ensureRegistered registers again
    // with the same keys. The generation is bumped inside the save, which makes other work from
    // the old transport fail. If the captured generation is already stale, saveForTransport throws
    // CancellationException and nothing is reset.
    private fun resetRetiredRelayDevice(generation: Long) = synchronized(approvalStateLock) {
        saveForTransport(generation) { record ->
            listOf(
                "deviceId",
                "token",
                "link",
                "pendingPairing",
                "cursor",
                "seen",
                "lastThreadId",
                "lastLinkCheck"
            ).forEach(record::remove)
            ApprovalPersistence.clear(record)
            NotificationLedger.clear(record)
            val currentGeneration = transportGeneration.incrementAndGet()
            payloadReassembler.reset(currentGeneration)
            lastGatewayStatusAt = 0L
            lastSuccessfulPollAt = 0L
            // Lets the next gateway status request go out right away.
            lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
        }
        // Afterwards the transport, watches, catalog, status probe, image cache and waiting calls
        // are dropped, and state returns to an unpaired screen that asks for a new scan.
        closeTransport()
        resetNotificationWatch(clearMetadata = true)
        cancelStartupCatalog()
        gatewayStatusJob?.cancel()
        gatewayStatusJob = null
        synchronized(messageImages) { messageImages.clear() }
        calls.values.forEach {
            it.cancel(CancellationException("原配对已失效"))
        }
        calls.clear()
        mutableState.update {
            it.copy(
                connected = false,
                registered = false,
                linked = false,
                desktopOnline = false,
                pairing = false,
                threads = emptyList(),
                threadId = null,
                turnId = null,
                items = emptyList(),
                busy = false,
                error = cloudAccountErrorMessage("device_reset_required"),
                deviceId = "",
                statusText = "请重新扫描电脑二维码",
                history = it.history.clear(),
                pendingModelSelection = null,
                fastMode = DesktopFastMode(),
            )
        }
        wake.trySend(Unit)
    }

    // Under registrationLock it checks the connection and budget, captures the generation, fails
    // on broken storage and obtains an account token. A key pair is created only when none is
    // saved, and a device is registered only when no token is saved. The device is claimed for the
    // account on every call. Saves use saveForTransport, so a transport change during registration
    // aborts without writing.
    suspend fun ensureRegistered(): Unit = withContext(Dispatchers.IO) {
        // Serialise first-time registration so parallel calls cannot create duplicate
        // device identities or overwrite one another's credentials.
        registrationLock.withLock {
            requireConnection()
            requireRelayBudget()
            val generation = transportGeneration.get()
            if (data.optBoolean("storageError")) throw IOException("安全存储失效，请重置本机")
            account.accessToken()
            if (readString("privateKey").isBlank()) {
                val keys = ProtocolCrypto.newIdentity()
                saveForTransport(generation) {
                    it.put("privateKey", keys.first)
                    .put("publicKey", keys.second)
                }
            }
            if (readString("token").isBlank()) {
                val body = JSONObject().put("role", "mobile")
                    .put("name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("publicKey", readString("publicKey"))
                // No bearer token exists yet, hence auth=false; the account session header is
                // still sent.
                val registered = api("POST", "/api/v1/devices", body, auth = false)
                saveForTransport(generation) {
                    it.put("deviceId", registered.getString("deviceId"))
                    .put("token", registered.getString("token"))
                }
                mutableState.update { it.copy(registered = true, deviceId = readString("deviceId")) }
            }
            try {
                account.claimDevice(readString("token"))
            } catch (error: CloudAccountException) {
                // A retired device is reset locally before the error is rethrown, so the next
                // round registers afresh.
                if (error.status == 409 && error.code == "device_reset_required") {
                    resetRetiredRelayDevice(generation)
                }
                throw error
            }
        }
    }


    // Calls the relay API; when the relay rejects the account session, a new session is fetched and the call is retried once.
    internal suspend fun api(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true,
        hostTransport: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // hostTransport=false skips the connection and generation checks, for calls that do not
        // belong to the host link. The release check sends no session header and claims no device.
        check(!disposed) { "主机已移除" }
        if (hostTransport) requireConnection()
        val generation = transportGeneration.get()
        // Only API paths are appended to the configured origin.
        require(path.startsWith("/api/v1/"))
        requireRelayBudget(method, path)
        val isReleaseCheck = method == "GET" && path == "/api/v1/releases/android"
        val accountRevision = account.state.value.revision
        var accountToken = if (isReleaseCheck) null else account.accessToken()
        // Authenticated calls claim the device for the current account before the request goes
        // out.
        if (auth && !isReleaseCheck) account.claimDevice(readString("token"))

        var retriedForAccount = false
        while (true) {
            // Each attempt re-checks the account owner, budget and transport, so a retry cannot go
            // out for a changed login or connection.
            requireAccountOwner(isReleaseCheck, accountRevision)
            requireRelayBudget(method, path)
            if (disposed || (hostTransport && (!enabled || transportGeneration.get() != generation))) {
                throw CancellationException("主机连接已改变")
            }
            val request = Request.Builder()
                .url(serverOrigin() + path)
                .header("Accept", "application/json")
            accountToken?.let { request.header(SESSION_HEADER, it) }
            if (auth) request.header("Authorization", "Bearer ${readString("token")}")
            val mediaType = "application/json".toMediaType()
            // GET carries no body; other methods send the given JSON, or an empty object when none
            // is given.
            val requestBody: RequestBody? = if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(mediaType)
            request.method(method, requestBody)
            val call = http.newCall(request.build())
            // Only the message and link polls are recorded, so reconnect can abort a waiting long
            // poll.
            val messagePoll = method == "GET" && (
                path.startsWith("/api/v1/messages?") || path == "/api/v1/links"
            )
            if (messagePoll) activePollCall = call
            try {
                return@withContext relayRateLimit.execute(method, path) {
                    awaitRelayResponse(call, hostTransport, generation, path, this, method, isReleaseCheck, accountRevision)
                }
            } catch (error: RelayBudgetException) {
                // Budget refusals surface as a 429 RelayApiException carrying the budget's code.
                throw RelayApiException(error.message ?: RelayRateLimit.MESSAGE, 429, error.code)
            } catch (error: RelayApiException) {
                // A disabled account rejects the session before the retry decision is made.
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
                // The rejected token is passed back to obtain a new one. retriedForAccount limits
                // this to one retry per call.
                accountToken = account.accessToken(checkNotNull(accountToken))
                retriedForAccount = true
            } finally {
                if (activePollCall === call) activePollCall = null
            }
        }
        // The loop only leaves by returning or throwing; this line satisfies the block's result
        // type.
        @Suppress("UNREACHABLE_CODE")
        error("Unreachable")
    }

    // Throws CancellationException when the user has logged out or the account revision has moved
    // since the caller read it. Release checks are exempt.
    internal fun requireAccountOwner(isReleaseCheck: Boolean, revision: Long) {
        if (isReleaseCheck) return
        if (!account.state.value.authenticated || account.state.value.revision != revision) {
            throw CancellationException("云账户登录已改变")
        }
    }

    // Empty method and path ask for the global budget. A refusal is thrown as a 429
    // RelayApiException carrying the budget's message.
    private fun requireRelayBudget(method: String = "", path: String = "") {
        val code = relayRateLimit.rejectionCode(method, path) ?: return
        throw RelayApiException(RelayRequestBudget.message(code), 429, code)
    }

    // The attempt time is stamped before anything can fail, so a failing socket is retried only
    // after the loop's 30 s gate. The conditions are checked again after accessToken suspends,
    // because login, transport or budget may change while it waits.
    private suspend fun openSocket() {
        if (relayRateLimit.remainingMillis() > 0L) return
        lastSocketAttempt = System.currentTimeMillis()
        val generation = transportGeneration.get()
        val accountRevision = account.state.value.revision
        val accountToken = account.accessToken()
        if (
            !account.state.value.authenticated ||
            account.state.value.revision != accountRevision ||
            disposed ||
            !enabled ||
            transportGeneration.get() != generation ||
            relayRateLimit.remainingMillis() > 0L
        ) return
        val request = Request.Builder()
            // OkHttp opens http(s) origins as ws(s).
            .url("${serverOrigin()}/api/v1/ws")
            .header("Authorization", "Bearer ${readString("token")}")
            .header(SESSION_HEADER, accountToken)
            .build()
        // The listener is bound to this generation, account revision and token.
        socket = http.newWebSocket(request, RemoteSocketListener(this, generation, accountRevision, accountToken))
    }


    // One mailbox pass under pollLock. It expires stale transfers, returns when there is no device
    // token, advances a pending pairing and rechecks the link at most every 15 s, then reads up to
    // ten pages. Progress is checkpointed per page, and successfulPollGeneration moves once the
    // pass completes.
    suspend fun pollOnce() = pollLock.withLock {
        if (!enabled || disposed) return@withLock
        val transportGeneration = this.transportGeneration.get()
        // Expired partial transfers are reported as an error asking for a session refresh.
        val expiredTransfers = payloadReassembler.expire()
        if (expiredTransfers > 0) reportError("大段内容同步超时，请刷新会话")
        if (readString("token").isBlank()) return@withLock
        // A copy of the pending pairing is finished on each pass until its status is terminal or
        // approved.
        synchronized(lock) { data.optJSONObject("pendingPairing")?.let { JSONObject(it.toString()) } }?.let { finishPairing(it) }
        link()?.let { activeLink ->
            val now = System.currentTimeMillis()
            // Wall-clock gate against lastLinkCheck. finishPairing stores 0 there, so the first
            // pass after pairing checks at once.
            if (now - synchronized(lock) { data.optLong("lastLinkCheck") } > 15_000) {
                val links = api("GET", "/api/v1/links")
                val active = links.optJSONArray("links").objects().firstOrNull { it.optString("linkId") == activeLink.getString("linkId") }
                if (active != null) {
                    // The key is compared before the check time is saved, so a mismatch throws on
                    // every pass. The loop shows the message as status text.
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
                        // A value this far negative lets the next status request go out at once.
                        lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
                        ApprovalPersistence.clear(data)
                        NotificationLedger.clear(data)
                        data.put("lastLinkCheck", System.currentTimeMillis())
                    }
                    mutableState.update {
                        it.copy(
                            linked = false,
                            desktopOnline = false,
                            threads = emptyList(),
                            items = emptyList(),
                            error = "电脑已撤销配对，请重新扫码",
                            history = it.history.clear(),
                            watch = null,
                            fastMode = DesktopFastMode(),
                        )
                    }
                }
            }
        }
        var mailboxResyncRequired = false
        try {
            // At most ten pages of up to 100 messages each per pass.
            repeat(10) {
                val after = synchronized(lock) { data.optLong("cursor", 0) }
                val pollDeviceId = readString("deviceId")
                // Checkpoint for this page. It tracks accepted cursors and handled ids, and is
                // committed into data only while the device id and generation are unchanged.
                val pollDataGeneration = synchronized(lock) { MailboxCheckpoint(data) }
                val response = api("GET", "/api/v1/messages?after=$after&limit=100&recovery=expiry-v1")
                val messages = response.optJSONArray("messages").objects()
                val mailboxProgress = MailboxProgress.parse(response, after, messages)
                // A gap is handled once per pass: partial transfers, the notification watch and
                // the thread watch are reset here, and the finally below requests fresh status and
                // recovery.
                if (mailboxProgress.resyncRequired && !mailboxResyncRequired) {
                    mailboxResyncRequired = true
                    synchronized(approvalStateLock) {
                        if (!disposed && enabled && this.transportGeneration.get() == transportGeneration) {
                            // Envelopes were lost from the mailbox; abandon in-flight transfers
                            // and restart the notification watch.
                            synchronized(lock) { payloadReassembler.abandonAfterMailboxGap(transportGeneration) }
                            resetNotificationWatch()
                            watchRetryGate.reset()
                            mutableState.update { it.copy(watch = it.watch?.failed()) }
                        }
                    }
                }
                // The flag is set in the inner finally, so the progress accepted before a failing
                // message is still committed while the error propagates.
                var commitCheckpoint = false
                try {
                    var cachedSharedSecret: ByteArray? = null
                    var cachedKeyInputs: List<String>? = null
                    try {
                        messages.forEach { message ->
                        val envelope = message.getJSONObject("envelope")
                        var committedMessageId: String? = null
                        // Envelopes for another link, and any message while unpaired, are still
                        // accepted into the checkpoint without processing, so the cursor moves
                        // past them.
                        link()?.let { currentLink ->
                            if (envelope.optString("linkId") == currentLink.optString("linkId")) {
                                // Bind the checkpoint to the envelope actually parsed for this message.
                                if (readString("deviceId") != pollDeviceId
                                    || envelope.getString("senderId") != currentLink.getString("desktopId")
                                    || envelope.getString("recipientId") != pollDeviceId
                                ) throw IllegalArgumentException("加密消息的发送设备不匹配")
                                // An envelope that is not from the paired desktop to this device
                                // throws before its id is recorded.
                                val envelopeMessageId = envelope.getString("id")
                                committedMessageId = envelopeMessageId
                                val alreadyHandled = pollDataGeneration.hasSeen(envelopeMessageId)
                                // Envelopes already recorded by the checkpoint are skipped.
                                if (!alreadyHandled) {
                                    // The shared key depends only on these inputs, so it is
                                    // derived once and reused; for example, a page of 100 messages
                                    // on one link derives it once. A changed input zeroes the old
                                    // key before a new one is derived.
                                    val keyInputs = listOf(
                                        readString("privateKey"),
                                        currentLink.getString("desktopPublicKey"),
                                        currentLink.getString("secret"),
                                        currentLink.getString("linkId"),
                                        currentLink.getString("desktopId"),
                                        pollDeviceId,
                                        "desktop-to-mobile",
                                    )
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
                                    // Reassembly runs under lock and yields null when the
                                    // transport or the saved link has changed since the page was
                                    // fetched, so no stale payload reaches process.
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
                        // Every message is accepted with its cursor, but with its id only when it
                        // belonged to the current link.
                        pollDataGeneration.accepted(message.getLong("cursor"), committedMessageId)
                        }
                        // The page's next cursor is recorded only after all its messages have been
                        // handled.
                        pollDataGeneration.completedPage(mailboxProgress.nextCursor)
                    } finally {
                        cachedSharedSecret?.fill(0)
                        commitCheckpoint = true
                    }
                } finally {
                    // Persisted only when commit reports a change and the device and transport are
                    // unchanged.
                    if (commitCheckpoint) synchronized(lock) {
                        if (!disposed && enabled && this.transportGeneration.get() == transportGeneration
                            && data.optString("deviceId") == pollDeviceId
                            && pollDataGeneration.commit(data)
                        ) {
                            store.write(data)
                        }
                    }
                }
                // Notifications are posted after each page.
                postPendingNotifications()
                // An empty page that leaves the cursor where it was means the mailbox is drained,
                // so the pass counts as successful and ends early.
                if (messages.isEmpty() && mailboxProgress.nextCursor == after) {
                    successfulPollGeneration.incrementAndGet()
                    lastSuccessfulPollAt = SystemClock.elapsedRealtime()
                    return@withLock
                }
            }
            // Ten full pages also count as a successful pass; any remaining messages wait for the
            // next round.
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

    // Derives the key for one direction of the link. send uses mobile-to-desktop, while pollOnce
    // derives desktop-to-mobile inline.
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

    // Validates a scanned code before any network call: no existing link, under 8,192 characters,
    // version 1 from a trusted origin, and an expiry given as epoch millis or an ISO-8601 instant
    // that lies in the future and at most 600,000 ms ahead. The secret must decode to 32 bytes,
    // and the pairing id must be 1 to 128 letters, digits, underscores or hyphens. The claim and
    // finishPairing then run inside pairingGuard for the desktop id.
    suspend fun pair(raw: String) = withContext(Dispatchers.IO) {
        require(!state.value.linked) { "请先在设置中解除现有配对" }
        require(raw.length < 8192) { "二维码内容过长" }
        val qr = JSONObject(raw)
        require(qr.getInt("v") == 1 && trustedPairingOrigin(qr.getString("server"))) { "此二维码不是 pairing.example 的 Astra Remote 配对码" }
        val rawExpiry = qr.get("expiresAt")
        val expiresAt = if (rawExpiry is Number) rawExpiry.toLong() else Instant.parse(rawExpiry.toString()).toEpochMilli()
        // For example, with now at 1,000,000 an expiresAt of 1,700,000 lies 700,000 ms ahead,
        // beyond the ten-minute window, and is rejected.
        require(expiresAt > System.currentTimeMillis() && expiresAt <= System.currentTimeMillis() + 600_000) { "二维码已过期，请在电脑上重新生成" }
        require(ProtocolCrypto.decode(qr.getString("secret")).size == 32)
        val pairingId = qr.getString("pairingId")
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(pairingId))
        pairingGuard(qr.getString("desktopId")) {
            // The claim stores the QR as pendingPairing once the relay accepted it, so a later
            // status check can still find the pending pairing.
            PairingClaim(this@RemoteRepository, qr, pairingId)()
            finishPairing(qr)
        }
    }

    // Reads the relay's pairing status. Expired, rejected or revoked drops the pending pairing;
    // approved checks the desktop id, key and link id against the code and stores the link; any
    // other status leaves busy set while waiting. Saves use the generation read at the start, so a
    // transport change in the meantime throws CancellationException instead of storing.
    private suspend fun finishPairing(qr: JSONObject) {
        val originGeneration = transportGeneration.get()
        val pairingId = qr.getString("pairingId")
        val status = api("GET", "/api/v1/pairings/$pairingId")
        when (status.optString("status")) {
            "expired", "rejected", "revoked" -> {
                saveForTransport(originGeneration) {
                    it.remove("pendingPairing")
                }
                mutableState.update {
                    it.copy(
                        pairing = false,
                        busy = false,
                        error = "配对已取消或过期，请重新扫码",
                    )
                }
            }
            "approved" -> {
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
                saveForTransport(originGeneration) {
                    payloadReassembler.reset(originGeneration)
                    lastGatewayStatusAt = 0L
                    lastSuccessfulPollAt = 0L
                    // Setting -GATEWAY_STATUS_MIN_MS lets the first gateway status request go out at once.
                    lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
                    it.put("link", link)
                    it.remove("pendingPairing")
                    // With lastLinkCheck at 0, now minus it exceeds 15,000, so the next poll
                    // verifies the new link at once.
                    it.put("lastLinkCheck", 0)
                }
                mutableState.update {
                    it.copy(
                        linked = true,
                        pairing = false,
                        busy = false,
                        error = "配对成功",
                        pendingModelSelection = null,
                        fastMode = DesktopFastMode(),
                        desktopAccount = null,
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

    // The relay link is deleted first; if that call throws, nothing local changes. Local data is
    // wiped only if the saved link is still the one that was deleted, and unlike resetLocal the
    // transport generation is kept.
    suspend fun revoke() {
        val targetLinkId = link()?.getString("linkId")
        if (targetLinkId != null) {
            api("DELETE", "/api/v1/links/$targetLinkId")
        }
        synchronized(approvalStateLock) {
            check(!disposed && (targetLinkId == null || link()?.getString("linkId") == targetLinkId)) { "主机配对已改变" }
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
                lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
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
                    threads = emptyList(),
                    threadId = null,
                    approvals = emptyList(),
                    history = it.history.clear(),
                    pendingModelSelection = null,
                    fastMode = DesktopFastMode(),
                    desktopAccount = null,
                )
            }
        }
    }

    // Wipes every saved key and the store under a new transport generation, cancels sockets,
    // calls, watches and catalog work, and resets state to defaults apart from the cleared history
    // and the enabled flag. The repository stays usable: with no keys or token saved, the next
    // loop round registers a new device identity.
    fun resetLocal() {
        synchronized(approvalStateLock) {
            synchronized(lock) {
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
                data.keys().asSequence().toList().forEach(data::remove)
                lastGatewayStatusAt = 0L
                lastSuccessfulPollAt = 0L
                lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
                store.clear()
            }
            calls.values.forEach { it.cancel() }
            calls.clear()
            // The history object is cleared rather than replaced, and connectionEnabled keeps the
            // current enabled flag.
            mutableState.update { RemoteState(history = it.history.clear(), connectionEnabled = enabled) }
        }
        wake.trySend(Unit)
    }

    // Encrypts with a key derived on each call. A relay error known to be rejected before
    // insertion is rethrown as it is. Any other failure except cancellation becomes
    // DeliveryUncertainException, which tells callers the message may have been stored.
    private suspend fun send(payload: JSONObject) {
        requireConnection()
        val currentLink = link() ?: throw IOException("请先扫码配对电脑")
        val key = derive(currentLink, "mobile-to-desktop")
        val linkId = currentLink.getString("linkId")
        val deviceId = readString("deviceId")
        val desktopId = currentLink.getString("desktopId")
        val envelope = ProtocolCrypto.encrypt(key, linkId, deviceId, desktopId, payload)
        try {
            api("POST", "/api/v1/messages", envelope)
        } catch (error: RelayApiException) {
            if (MessageDelivery.rejectedBeforeInsertion(error.status, error.code)) throw error
            throw DeliveryUncertainException()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            throw DeliveryUncertainException()
        }
    }

    // The deferred is registered before sending, so a reply processed quickly still finds it, and
    // it is removed in finally on every exit. After sending, the loop is woken to fetch the reply,
    // and the wait is bounded by rpcTimeoutMillis for the method. A timeout becomes IOException,
    // so callers see an ordinary failure instead of cancellation.
    suspend fun rpc(
        method: String,
        params: JSONObject = JSONObject()
    ): JSONObject {
        requireConnection()
        val generation = transportGeneration.get()
        val linkId = link()?.optString("linkId")
        val id = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<JSONObject>()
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
                        JSONArray().put(PayloadReassembler.CAPABILITY)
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
                        threadCatalogGeneration.incrementAndGet()
                        catalogProgressTicket.incrementAndGet()
                        mutableState.update { current ->
                            current.copy(threads = current.threads.filterNot { it.id == threadId })
                        }
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            throw IOException("电脑未及时响应。请求可能已执行，请重新打开会话确认状态后再操作。")
        } finally {
            calls.remove(id)
        }
    }


    // Applies one desktop message, ignoring messages from a stale transport or link.
    @Throws(JSONException::class)
    private fun process(payload: JSONObject, expectedGeneration: Long, expectedLinkId: String) {
        // Every branch runs under approvalStateLock after this guard. Any payload that passes the
        // guard updates lastDesktopActivity, which keeps the desktop marked online in the poll
        // loop.
        synchronized(approvalStateLock) {
            if (
                disposed ||
                !enabled ||
                transportGeneration.get() != expectedGeneration ||
                link()?.optString("linkId") != expectedLinkId
            ) return
            lastDesktopActivity = System.currentTimeMillis()
            // Dispatches on type, and unknown types are ignored. rpc.result completes the waiting
            // call with its result object or wraps any other value; for example, result 5
            // completes with {"value":5}. artifact.result completes with the whole payload.
            // Unknown call ids are ignored.
            when (payload.optString("type")) {
                "status" -> {
                    // Builds the previous status from state and normalises the incoming one
                    // against it and the watch. A changed permission notice or changed roots
                    // rewatch notifications, and roots also clear metadata. Those changes, or
                    // going offline, cancel the startup catalog; changed roots or going offline
                    // also clear the image cache.
                    val wasOnline = state.value.desktopOnline
                    val incoming = GatewayStatus.parse(payload)
                    val beforeStatus = state.value
                    val currentStatus = GatewayStatus(
                        beforeStatus.desktopOnline,
                        beforeStatus.sharedSession,
                        beforeStatus.paused,
                        beforeStatus.gatewayCanControl,
                        beforeStatus.capabilities,
                        beforeStatus.sharedConnectionEpoch,
                        beforeStatus.gatewayNeedsReconnect
                    )
                    // Null when the payload has no projectRoots, which keeps the current roots.
                    val incomingProjectRoots = payload.optJSONArray("projectRoots")?.let { roots ->
                        List(roots.length()) { roots.getString(it) }
                    }
                    val status = normalizeGatewayStatus(
                        incoming,
                        currentStatus,
                        beforeStatus.watch,
                        incomingProjectRoots != null && incomingProjectRoots == beforeStatus.projectRoots
                    )
                    val permissionNoticeChanged = status.shouldRewatch(currentStatus, beforeStatus.watch)
                    val rootsChanged = incomingProjectRoots != null && incomingProjectRoots != beforeStatus.projectRoots
                    if (permissionNoticeChanged || rootsChanged) {
                        resetNotificationWatch(clearMetadata = rootsChanged)
                    }
                    if (permissionNoticeChanged || rootsChanged || !status.desktopOnline) {
                        cancelStartupCatalog()
                    }
                    if (rootsChanged || !status.desktopOnline) {
                        synchronized(messageImages) { messageImages.clear() }
                    }
                    mutableState.update { current ->
                        val projectRoots = incomingProjectRoots ?: current.projectRoots
                        // New roots invalidate the catalog cursor and hide loaded threads outside
                        // them. Permission, offline or root changes also drop pending model and
                        // fast-mode state.
                        current.copy(
                            desktopOnline = status.desktopOnline,
                            statusText = if (status.desktopOnline) {
                                "已连接电脑 · 端到端加密"
                            } else {
                                "电脑离线"
                            },
                            nextThreadCursor = if (projectRoots != current.projectRoots) null else current.nextThreadCursor,
                            projectRoots = projectRoots,
                            threads = if (projectRoots != current.projectRoots) current.threads.filter { conversationWithinAllowedRoots(it.cwd, projectRoots) } else current.threads,
                            pendingModelSelection = if (permissionNoticeChanged || !status.desktopOnline || projectRoots != current.projectRoots) null else current.pendingModelSelection,
                            fastMode = if (permissionNoticeChanged || !status.desktopOnline || projectRoots != current.projectRoots) DesktopFastMode() else current.fastMode,
                            pendingFastModeUpdate = if (permissionNoticeChanged || !status.desktopOnline || projectRoots != current.projectRoots) null else current.pendingFastModeUpdate,
                            watch = watchAfterGatewayStatus(current.watch, status, permissionNoticeChanged || rootsChanged),
                            sharedSession = status.sharedSession,
                            paused = status.paused,
                            gatewayCanControl = status.effectiveCanControl,
                            capabilities = status.capabilities,
                            gatewayNeedsReconnect = status.needsReconnect,
                            sharedConnectionEpoch = status.connectionEpoch ?: current.sharedConnectionEpoch,
                            desktopVersion = payload.optString("version").takeIf {
                                // Only three dot-separated numbers are accepted. For example,
                                // "1.4.2" replaces the version, while "1.4" or a missing field
                                // keeps the previous one.
                                Regex("""\d+\.\d+\.\d+""").matches(it)
                            } ?: current.desktopVersion,
                            // The account snapshot is only kept while the desktop is online.
                            desktopAccount = if (status.desktopOnline) {
                                DesktopAccountSnapshot.parse(payload.optJSONObject("desktopAccount"))
                            } else null
                        )
                    }
                    if (rootsChanged) {
                        // Forget created threads that are no longer listed under the new roots.
                        unlistedCreatedThreadIds.keys.retainAll(state.value.threads.map { it.id }.toSet())
                    }
                    // Stamped after the state update, so syncForWorker's freshness check sees a
                    // fully applied status.
                    lastGatewayStatusAt = SystemClock.elapsedRealtime()
                    gatewayStatusGeneration.incrementAndGet()
                    // For a shared, online desktop, the thread watch is recovered when the
                    // permission notice changed or the watch is not ready.
                    if (status.desktopOnline && status.sharedSession) {
                        if (permissionNoticeChanged || state.value.watch?.ready != true) {
                            requestWatchRecovery()
                        }
                    }
                    // Uses desktopOnline from the raw payload, not the normalised status, to
                    // decide whether to refresh the catalog after coming online or after a
                    // permission or root change.
                    if ((!wasOnline || permissionNoticeChanged || rootsChanged) && payload.optBoolean("desktopOnline")) {
                        requestAutomaticCatalogRefresh()
                    }
                    releaseStartupAuxiliaryReads()
                    if (status.desktopOnline && status.sharedSession) {
                        // The notification thread is consumed once here. It is opened if it
                        // differs from the selection, or rewatched if it is already selected.
                        notificationThread?.let { id ->
                            notificationThread = null
                            scope.launch {
                                runCatching {
                                    if (state.value.threadId == id) recoverWatch() else openThread(id)
                                }.onFailure { reportError(it.message ?: "无法打开通知会话") }
                            }
                        }
                    }
                }
                "notice" -> processNotification(payload)
                "notification.snapshot" -> processNotificationSnapshot(payload)
                "event" -> processWatchEvent(payload)
                "rpc.result" -> calls[payload.optString("id")]?.complete(payload.optJSONObject("result") ?: JSONObject().put("value", payload.opt("result")))
                "artifact.result" -> calls[payload.optString("id")]?.complete(payload)
                "approval" -> {
                    // Persists the request, replaces any earlier approval with the same id in
                    // state and merges the persisted responding ids. A notification is queued only
                    // for ids not yet answered.
                    val approval = Approval(payload.get("id"), payload.getString("method"), payload.optJSONObject("params") ?: JSONObject())
                    synchronized(approvalStateLock) {
                        save { ApprovalPersistence.add(it, payload) }
                        val resolved = synchronized(lock) { ApprovalPersistence.answeredIds(data) }
                        val responding = synchronized(lock) { ApprovalPersistence.respondingIds(data) }
                        mutableState.update { current ->
                            // A replayed approval replaces any earlier entry with the same id.
                            val updatedApprovals = (current.approvals.filterNot { it.id.toString() == approval.id.toString() } + approval)
                            current.copy(
                                approvals = updatedApprovals,
                                respondingApprovalIds = current.respondingApprovalIds + responding
                            )
                        }
                        if (approval.id.toString() !in resolved) {
                            // Only approvals that were not answered yet get a notification.
                            save { NotificationLedger.approval(it, approval) }
                        }
                    }
                }
                "approval.answered" -> {
                    // An answered approval stays listed but is marked responding, and its
                    // notification and attention entry are cleared.
                    val id = payload.optString("id")
                    synchronized(approvalStateLock) {
                        save {
                            ApprovalPersistence.markAnswered(it, id)
                            NotificationLedger.resolveAttention(it, id)
                        }
                        cancelRemoteNotification(context, NotificationLedger.approvalId(id))
                        mutableState.update { current ->
                            current.copy(
                                respondingApprovalIds = current.respondingApprovalIds + id
                            )
                        }
                    }
                }
                "approval.resolved" -> {
                    // Removes the approval from the ledger, state and responding set, and resolves
                    // its attention entry and notification.
                    val id = payload.optString("id")
                    synchronized(approvalStateLock) {
                        save {
                            ApprovalPersistence.remove(it, id)
                            NotificationLedger.resolveAttention(it, id)
                        }
                        cancelRemoteNotification(context, NotificationLedger.approvalId(id))
                        mutableState.update { current ->
                            current.copy(
                                approvals = current.approvals.filterNot { it.id.toString() == id },
                                respondingApprovalIds = current.respondingApprovalIds - payload.optString("id")
                            )
                        }
                    }
                }
                "approval.invalidated" -> {
                    // Removes the approval. While the ledger still holds attention for it, its
                    // notice and notification stay and no error is shown. Otherwise both are
                    // discarded and an error explains that the request lapsed, unless the
                    // uncertain-question message is showing or the reason mentions a stopped
                    // watch.
                    val id = payload.optString("id")
                    synchronized(approvalStateLock) {
                        val hasPendingAttention = synchronized(lock) { NotificationLedger.hasAttention(data, id) }
                        save {
                            ApprovalPersistence.remove(it, id)
                            if (!hasPendingAttention) NotificationLedger.discard(it, NotificationLedger.approvalId(id))
                        }
                        if (!hasPendingAttention) cancelRemoteNotification(context, NotificationLedger.approvalId(id))
                        mutableState.update { current ->
                            current.copy(
                                approvals = current.approvals.filterNot { it.id.toString() == id },
                                // Invalidations caused by a stopped watch keep the existing error.
                                error = if (hasPendingAttention || current.error == QUESTION_REPLY_UNCERTAIN_MESSAGE || payload.optString("reason").contains("stopped watching")) current.error else "此审批请求已失效，请重新打开会话查看当前状态。",
                                respondingApprovalIds = current.respondingApprovalIds - id
                            )
                        }
                    }
                }
                "rpc.error" -> {
                    // A waiting call fails with DesktopRpcException. With no waiting call, an
                    // uncertain reply to a submitted question shows its fixed message, and a
                    // failure for a responding approval shows the desktop's message. In every case
                    // the ledger records the error, and responding ids are recomputed from it.
                    val failureMessage = payload.optJSONObject("error")?.optString("message", "桌面操作失败")
                        ?: "桌面操作失败"
                    val id = payload.optString("id")
                    val code = payload.optJSONObject("error")?.optString("code").orEmpty()
                    val call = calls[id]
                    if (call != null) {
                        call.completeExceptionally(DesktopRpcException(failureMessage, code))
                    } else if (
                        code == "ASYNC_QUESTION_REPLY_UNCERTAIN" &&
                        synchronized(lock) { ApprovalPersistence.wasQuestionSubmitted(data, id) }
                    ) {
                        reportError(QUESTION_REPLY_UNCERTAIN_MESSAGE)
                    } else if (id in state.value.respondingApprovalIds) {
                        reportError(failureMessage)
                    }
                    synchronized(approvalStateLock) {
                        save {
                            ApprovalPersistence.responseError(it, id, code)
                        }
                        // Recompute the responding ids from the ledger.
                        val eligible = synchronized(lock) { ApprovalPersistence.respondingIds(data) }
                        mutableState.update { current ->
                            current.copy(
                                respondingApprovalIds = (current.respondingApprovalIds - id) + eligible
                            )
                        }
                    }
                }
            }
        }
    }


    // Runs the watch reducer, then applies error and model data. A turn error message takes
    // precedence, an "error" event uses its own message or a fallback, and other events keep the
    // current error. Runtime fields are reconciled only for thread/status/changed and
    // thread/runtime, while the continue policy sees every event.
    private fun reduceWatchEvent(current: RemoteState, event: WatchEvent): RemoteState {
        val watchedContent = WatchedContent(
            current.history,
            current.items,
            current.turnId,
            current.watch?.canControl ?: false,
            current.watch?.canonicalItemKeys ?: emptySet(),
            current.watch?.canonicalTurnIds ?: emptySet()
        )
        val reduced = WatchContent.reduce(watchedContent, event)
        val turn = event.params.optJSONObject("turn")
        var error = turn?.optJSONObject("error")?.optString("message")
        if (error.isNullOrBlank()) error = null
        var runtime: JSONObject? = event.params
        if (event.method !in setOf("thread/status/changed", "thread/runtime")) runtime = null
        val transitionState = current.copy(
            items = reduced.items,
            turnId = reduced.activeTurnId,
            running = reduced.activeTurnId != null,
            error = error ?: if (event.method == "error") {
                event.params.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: "桌面任务发生错误"
            } else current.error,
            history = reduced.history,
            watch = current.watch?.copy(
                canControl = reduced.canControl,
                canonicalItemKeys = reduced.canonicalItemKeys,
                canonicalTurnIds = reduced.canonicalTurnIds
            )
        )
        return ContinueActionPolicy.reconcile(
            runtime?.let {
                reconcileDesktopModelSelection(
                    transitionState,
                    it,
                    event.connectionEpoch,
                    event.revision
                )
            } ?: transitionState,
            event.params,
            event.connectionEpoch,
            event.revision,
            transportGeneration.get(),
            link()?.optString("linkId")
        )
    }

    // Uses the watch's epoch and revision, or -1 when there is no watch.
    private fun reconcileDesktopModelSelection(
        current: RemoteState,
        runtime: JSONObject
    ): RemoteState = reconcileDesktopModelSelection(
        current,
        runtime,
        current.watch?.connectionEpoch,
        current.watch?.revision ?: -1L
    )

    // Merges the model and effort reported by the desktop and reconciles any pending selection. A
    // model change that arrives without fast-mode data resets fast mode to unknown for this epoch
    // and revision; for example, switching from model A to B with no fast-mode fields clears the
    // previous flags.
    private fun reconcileDesktopModelSelection(
        current: RemoteState,
        runtime: JSONObject,
        connectionEpoch: String?,
        revision: Long
    ): RemoteState {
        val selection = DesktopModelSelectionUpdate.parse(runtime)
        // A model change without any fast-mode data in the runtime resets the fast-mode state.
        val fastModeUnavailable = selection.hasModel &&
            selection.model != current.desktopModel &&
            DesktopFastMode.parse(runtime, connectionEpoch, revision) == null
        val reconciled = current.copy(
            pendingModelSelection = ModelSelection.reconcilePending(
                current.pendingModelSelection,
                current.threadId,
                current.historyGeneration,
                current.desktopModel,
                current.desktopEffort,
                selection
            ),
            desktopModel = if (selection.hasModel) selection.model else current.desktopModel,
            desktopEffort = if (selection.hasEffort) selection.effort else current.desktopEffort,
            fastMode = if (fastModeUnavailable) {
                DesktopFastMode(
                    connectionEpoch = connectionEpoch,
                    revision = revision
                )
            } else {
                current.fastMode
            }
        )
        return reconcileDesktopFastMode(
            reconciled,
            runtime,
            connectionEpoch,
            revision
        )
    }

    // Accepts a fast-mode update through FastMode.accept. A pending request is cleared only when
    // it belongs to the current thread, generation, epoch and transport, the accepted mode matches
    // the update's epoch, revision and values, and the desktop confirmed either the request or an
    // override of it.
    private fun reconcileDesktopFastMode(
        current: RemoteState,
        runtime: JSONObject,
        connectionEpoch: String?,
        revision: Long
    ): RemoteState {
        val update = DesktopFastMode.parse(runtime, connectionEpoch, revision) ?: return current
        val mode = FastMode.accept(current.fastMode, update)
        val pending = current.pendingFastModeUpdate
        val confirmed = mode.connectionEpoch == connectionEpoch &&
            mode.revision == update.revision &&
            FastMode.sameCanonicalValues(mode, update)
        val cleared = pending != null &&
            pending.belongsTo(
                current.threadId,
                current.historyGeneration,
                connectionEpoch,
                transportGeneration.get()
            ) &&
            confirmed &&
            (
                FastMode.confirmed(
                    pending,
                    current.copy(fastMode = mode),
                    transportGeneration.get()
                ) ||
                    FastMode.desktopOverrideConfirmed(pending, mode)
                )
        return current.copy(
            fastMode = mode,
            pendingFastModeUpdate = if (cleared) null else pending
        )
    }

    // MutableStateFlow.update may run its lambda more than once under contention, so accepted is
    // reset at the start of each run and only the last run's events reach watchEffects. Events are
    // applied only while the watch matches the selected thread and history generation.
    private fun processWatchEvent(payload: JSONObject) {
        val event = WatchEvent.parse(payload) ?: return
        var accepted = emptyList<WatchEvent>()
        synchronized(approvalStateLock) {
            mutableState.update { current ->
                var updated = current
                accepted = emptyList()
                val session = current.watch
                if (session != null &&
                    current.threadId == session.threadId &&
                    current.historyGeneration == session.historyGeneration
                ) {
                    val transition = session.receive(event)
                    accepted = transition.accepted
                    updated = updated.copy(watch = transition.session)
                    transition.accepted.forEach { updated = reduceWatchEvent(updated, it) }
                }
                updated
            }
            watchEffects(accepted)
            // A completion the watch did not accept still creates a notice when the ledger
            // observed that turn and it is not the turn on screen.
            if (accepted.isEmpty() && event.method == "turn/completed") {
                val threadId = event.params.optString("threadId")
                val turnId = event.params.optJSONObject("turn")?.optString("id")
                    ?: event.params.optString("turnId")
                val authorized = synchronized(lock) {
                    NotificationLedger.wasObserved(data, threadId, turnId)
                }
                if (
                    authorized &&
                    (mutableState.value.threadId != threadId || mutableState.value.turnId != turnId)
                ) {
                    save { root ->
                        NotificationLedger.completion(
                            root,
                            threadId,
                            turnId,
                            event.params.optJSONObject("turn")?.optString("status")
                                ?.takeIf(String::isNotBlank) ?: "completed"
                        )
                    }
                }
            }
        }
    }

    // For each completed turn, records a completion notice unless it is the turn on screen, and
    // refreshes the catalog head in the background, ignoring failures. Turn or runtime events
    // re-record the selected thread, and pending notifications are posted last.
    private fun watchEffects(events: List<WatchEvent>) {
        events.forEach { event ->
            if (event.method == "turn/completed") {
                val threadId = event.params.optString("threadId")
                val turnId = event.params.optJSONObject("turn")?.optString("id")
                    ?: event.params.optString("turnId")
                val status = event.params.optJSONObject("turn")?.optString("status")
                    ?.takeIf(String::isNotBlank) ?: "completed"
                if (mutableState.value.threadId != threadId || mutableState.value.turnId != turnId) {
                    save { NotificationLedger.completion(it, threadId, turnId, status) }
                }
                scope.launch { runCatching { refreshThreadHead() } }
            }
        }
        if (events.any {
                it.method in setOf(
                    "turn/started",
                    "turn/completed",
                    "thread/runtime",
                    "thread/status/changed"
                )
            }
        ) {
            observeSelectedThread()
        }
        postPendingNotifications()
    }

    // Reloads the first page and replaces the catalog.
    suspend fun refreshThreads() = loadThreads(append = false)

    // Appends the next page using nextThreadCursor; with no cursor there is nothing to load.
    suspend fun loadMoreThreads() = loadThreads(append = true)

    // Reloads the first page but keeps already loaded later pages when the cache allows.
    internal suspend fun refreshThreadHead() = loadThreads(append = false, retainLoadedPages = true)

    // Loads the catalog in the background only when ready and nothing is cached for the current
    // authority. Failures other than cancellation become the state error.
    fun ensureThreadCatalog() {
        scope.launch {
            try {
                loadThreads(append = false, onlyIfMissing = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportError(e.message ?: "无法读取项目列表")
            }
        }
    }

    // Loads the catalog in the background; failures other than cancellation are reported.
    fun requestThreadCatalog(append: Boolean = false) {
        scope.launch {
            try {
                loadThreads(append = append)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportError(e.message ?: "无法读取项目列表")
            }
        }
    }

    // Under approvalStateLock it validates, claims a read slot for the authority (transport, link,
    // epoch, roots), bumps or reuses the catalog generation and sets loading. The thread/list
    // reply is parsed outside the lock and merged only if the transport, catalog generation,
    // epoch, roots and link are unchanged; a stale reply returns silently. Pinned threads missing
    // from the result are fetched afterwards.
    private suspend fun loadThreads(
        append: Boolean,
        onlyIfMissing: Boolean = false,
        retainLoadedPages: Boolean = false,
    ) {
        val read = synchronized(approvalStateLock) {
            val snapshot = state.value
            if (onlyIfMissing && (
                    disposed ||
                        !enabled ||
                        !snapshot.connected ||
                        !snapshot.linked ||
                        !snapshot.desktopOnline ||
                        !snapshot.sharedSession ||
                        snapshot.cloudLoginRequired
                    )
            ) {
                // onlyIfMissing returns quietly when not ready, while other callers get
                // requireConnection's exception.
                return
            }
            requireConnection()
            val params = JSONObject().put("limit", 100)
            if (append) {
                val cursor = snapshot.nextThreadCursor ?: return
                params.put("cursor", cursor) ?: return
            }
            val accountGeneration = transportGeneration.get()
            val pairId = link()?.optString("linkId")
            val epochId = snapshot.sharedConnectionEpoch
            val selected = snapshot.projectRoots.toList()
            val authority = ThreadCatalogAuthority(accountGeneration, pairId, epochId, selected)
            // Skip the read when the cache already holds a snapshot for this
            // exact account, link, epoch and root list.
            if (onlyIfMissing && !threadCatalogCache.needsSnapshot(authority)) return
            // A read already in flight for this authority makes this call do nothing.
            val generation = threadCatalogReads.begin(authority) ?: return
            val preserveTail = !append &&
                retainLoadedPages &&
                threadCatalogCache.hasLoadedTail(authority)
            // Appends keep the generation, so a concurrent first-page load can still supersede
            // them. A first-page load bumps it, which invalidates older reads.
            val catalogGeneration = if (append) {
                threadCatalogGeneration.get()
            } else {
                threadCatalogGeneration.incrementAndGet().also {
                    // A first-page reload supersedes any running pinned hydration.
                    pinnedThreadHydrationJob?.cancel()
                }
            }
            val progressTicket = catalogProgressTicket.incrementAndGet()
            mutableState.update {
                it.copy(threadCatalogLoading = true)
            }
            ThreadCatalogRead(
                snapshot,
                accountGeneration,
                pairId,
                catalogGeneration,
                progressTicket,
                params,
                generation,
                authority,
                preserveTail,
            )
        }
        val snapshot = read.selected
        val accountGeneration = read.transport
        val pairId = read.pairId
        val catalogGeneration = read.catalog
        try {
            val result = rpc("thread/list", read.params)
            val data = result.optJSONArray("data") ?: result.optJSONArray("threads")
                ?: throw IllegalArgumentException("电脑返回了无效的会话目录")
            // Null, JSON null, blank or "null" mean there is no further page. A non-string cursor,
            // or one longer than 4,096 characters, fails the read.
            val nextCursor = result.opt("nextCursor")
                ?.takeUnless { it == JSONObject.NULL }
                ?.let {
                    (it as? String)?.takeIf { cursor -> cursor.length <= 4096 }
                        ?: throw IllegalArgumentException("电脑返回了无效的目录分页")
                }
                ?.takeUnless { it.isBlank() || it == "null" }
            // The title falls back from the name to the first 70 characters of the preview, then
            // to a placeholder. Rows outside the project roots are dropped.
            val all = data.objects().map { item ->
                RemoteThread(item.getString("id"), item.optString("name").ifBlank {
                    item.optString("preview").take(70).ifBlank { "未命名会话" }
                }, item.optString("cwd"))
            }
            val visible = all.filter {
                conversationWithinAllowedRoots(it.cwd, snapshot.projectRoots)
            }
            val reconciledThreadIds = synchronized(approvalStateLock) {
                if (
                    !disposed &&
                    enabled &&
                    transportGeneration.get() == accountGeneration &&
                    threadCatalogGeneration.get() == catalogGeneration &&
                    state.value.sharedConnectionEpoch == snapshot.sharedConnectionEpoch &&
                    state.value.projectRoots == snapshot.projectRoots &&
                    link()?.optString("linkId") == pairId
                ) {
                    // Merge into the current state rather than the snapshot
                    // captured when the request started.
                    val pruneNow = SystemClock.elapsedRealtime()
                    // Expired created-thread entries are pruned first, so a thread older than the
                    // grace period no longer survives a merge.
                    unlistedCreatedThreadIds.entries.removeAll { (_, deadline) -> deadline <= pruneNow }
                    // Only a refresh whose head can retain the loaded tail merges
                    // into it; everything else rebuilds the catalog.
                    val mergeHead = read.preserveTail && threadCatalogCache.canRetainTail(
                        read.authority,
                        nextCursor,
                    )
                    mutableState.update { current ->
                        current.copy(
                            threads = if (mergeHead) {
                                // Replace the head while keeping the rows
                                // already loaded behind it.
                                mergeConversationHead(
                                    current.threads,
                                    visible,
                                    current.projectRoots,
                                    unlistedCreatedThreadIds.keys,
                                )
                            } else {
                                mergeConversationCatalog(
                                    current.threads,
                                    visible,
                                    append,
                                    current.conversationDrawer,
                                    current.projectRoots,
                                    unlistedCreatedThreadIds.keys,
                                )
                            },
                            nextThreadCursor = (
                                if (mergeHead) current.nextThreadCursor else null
                            ) ?: nextCursor,
                        )
                    }
                    // Drop created-thread markers the desktop has now returned
                    // or that are no longer in the list.
                    val knownThreadIds = visible.mapTo(mutableSetOf()) { it.id }
                    // Created ids that the desktop now returns, or that have vanished from state,
                    // stop being protected.
                    unlistedCreatedThreadIds.keys.removeAll { it in knownThreadIds }
                    val stateThreadIds = state.value.threads.mapTo(mutableSetOf()) { it.id }
                    unlistedCreatedThreadIds.keys.retainAll { it in stateThreadIds }
                    if (append) {
                        threadCatalogCache.acceptedAppend(read.authority)
                    } else {
                        threadCatalogCache.acceptedRoot(read.authority, mergeHead)
                    }
                    // A reload returns its visible ids, so pinned threads it lacks are hydrated.
                    // An append returns null, so hydration compares against the whole list
                    // instead.
                    if (append) null else visible.mapTo(mutableSetOf()) { it.id }
                } else {
                    // A stale request must not complete this catalog.
                    return
                }
            }
            // For a reload, hydrate pinned IDs this snapshot did not return;
            // for append, hydrate pinned IDs missing from the current list.
            hydratePinnedThreads(reconciledThreadIds)
        } finally {
            // The flight slot is released on every exit. Loading is cleared only when no later
            // read has taken a ticket and the transport is unchanged.
            synchronized(approvalStateLock) {
                threadCatalogReads.finish(read.flightTicket)
                if (
                    catalogProgressTicket.get() == read.progressTicket &&
                    transportGeneration.get() == accountGeneration
                ) {
                    mutableState.update { current ->
                        current.copy(threadCatalogLoading = false)
                    }
                }
            }
        }
    }

    // Cancels the previous hydration, then fetches pinned ids that are not yet present, compared
    // with returnedThreadIds when given and otherwise with the loaded threads. Nothing runs unless
    // the repository is enabled, linked and online and a link id exists.
    private fun hydratePinnedThreads(returnedThreadIds: Set<String>? = null) {
        pinnedThreadHydrationJob?.cancel()
        val snapshot = state.value
        if (
            !enabled ||
            disposed ||
            !snapshot.linked ||
            !snapshot.desktopOnline
        ) return
        // Collect pinned IDs that are not yet present.
        val missing = snapshot.conversationDrawer.pinnedThreadIds
            .filter { id ->
                if (returnedThreadIds == null) {
                    snapshot.threads.none { it.id == id }
                } else {
                    id !in returnedThreadIds
                }
            }
        if (missing.isEmpty()) return
        val generation = threadCatalogGeneration.get()
        val transport = transportGeneration.get()
        val linkId = link()?.optString("linkId") ?: return
        pinnedThreadHydrationJob = scope.launch {
            hydratePinnedMissing(
                this@RemoteRepository, missing, snapshot, transport, generation, linkId,
            )
        }
    }

    // Returns at once if a refresh is already running. Models are applied only while the transport
    // is unchanged, and pending selections are revalidated against them. Afterwards, if the open
    // thread's fast-mode state is still unknown and the desktop supports fast mode, the watch is
    // recovered to learn it.
    suspend fun refreshModels() {
        if (!modelRefreshLock.tryLock()) return
        val generation = transportGeneration.get()
        try {
            mutableState.update { it.copy(modelsLoading = true) }
            val result = rpc("model/list", JSONObject().put("limit", 100))
            val parsed = ModelSelection.parseModels(result)
            if (!disposed && enabled && transportGeneration.get() == generation) {
                mutableState.update { s ->
                    s.copy(models = parsed, pendingModelSelection = ModelSelection.validatePending(s.pendingModelSelection, parsed))
                }
            }
            val observed = state.value
            // Re-attach the watch only while fast-mode state of the open thread is still unknown
            if (
                disposed || !enabled || !activeHost ||
                transportGeneration.get() != generation || !observed.canCreateThread ||
                observed.threadId == null ||
                !observed.capabilities.contains("fast-mode") ||
                (observed.fastMode.enabled != null && observed.fastMode.available != null)
            ) {
                return
            }
            recoverWatch()
        } finally {
            // modelsLoading is cleared and the lock released on every exit after the lock was
            // taken.
            mutableState.update { it.copy(modelsLoading = false) }
            modelRefreshLock.unlock()
        }
    }

    // Failures are shown only while the host is active and not disposed.
    fun requestModelsRefresh() {
        scope.launch {
            try {
                refreshModels()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!disposed && activeHost) {
                    reportError(e.message ?: "无法更新模型")
                }
            }
        }
    }

    // An empty model clears the pending selection; any other model must be in the loaded list. The
    // chosen model keeps the current effective effort when ModelSelection.validEffort accepts it
    // for that model.
    fun selectModel(model: String) {
        synchronized(approvalStateLock) {
            check(!disposed) { "主机已移除" }
            require(model.isEmpty() || state.value.models.any { it.id == model }) { "模型暂不可用，请刷新会话" }
            val revision = modelSelectionRevision.incrementAndGet()
            mutableState.update { s ->
            if (model.isEmpty()) {
                s.copy(
                    pendingModelSelection = null
                )
            } else {
                val effort = ModelSelection.effectiveEffort(
                    s.models,
                    s.selectedModel,
                    s.selectedEffort,
                    s.desktopModel,
                    s.desktopEffort
                )
                val next = s.models.firstOrNull { it.id == model }
                val nextEffort = ModelSelection.validEffort(next, effort)
                s.copy(
                    pendingModelSelection = ModelSelection.pendingSelection(
                        revision,
                        s.threadId,
                        s.historyGeneration,
                        s.desktopModel,
                        s.desktopEffort,
                        model,
                        nextEffort
                    ),
                )
            }
            }
        }
    }

    // The effort must be supported by the effective model, and an empty effort means the default.
    // Without an effective model nothing changes, and the update is skipped if the thread or
    // history generation changed in the meantime.
    fun selectEffort(effort: String) {
        synchronized(approvalStateLock) {
            check(!disposed) { "主机已移除" }
            val observed = state.value
            val model = ModelSelection.effectiveModel(observed.models, observed.selectedModel, observed.desktopModel)
            if (effort.isNotEmpty()) {
                require((model?.supportedEfforts ?: emptyList()).contains(effort)) { "此模型不支持该思考强度" }
            }
            if (model != null) {
                val revision = modelSelectionRevision.incrementAndGet()
                mutableState.update { s ->
                    // Only apply while the same thread and history generation are still shown
                    if (s.threadId == observed.threadId && s.historyGeneration == observed.historyGeneration) {
                        s.copy(
                            pendingModelSelection = ModelSelection.pendingSelection(
                                revision,
                                s.threadId,
                                s.historyGeneration,
                                s.desktopModel,
                                s.desktopEffort,
                                model.id,
                                if (effort.isNotBlank()) effort else null
                            ),
                        )
                    } else {
                        s
                    }
                }
            }
        }
    }


    // Reports a failure only when the user is still on the same thread and history, no pending
    // update remains, and at most one revision has been issued since the call, i.e. only this
    // request's own. Uncertain outcomes are left to the pending update's message.
    fun requestFastMode(enabled: Boolean) {
        val selected = state.value
        val priorRevision = fastModeRevision.get()
        scope.launch {
            try {
                selectFastMode(enabled)
            } catch (error: CancellationException) {
                throw error
            } catch (_: FastModeUncertainException) {
                return@launch
            } catch (error: Exception) {
                // Only report the failure while the user is still looking at the same, unchanged selection.
                val current = state.value
                if (!disposed && activeHost &&
                    current.threadId == selected.threadId &&
                    current.historyGeneration == selected.historyGeneration &&
                    fastModeRevision.get() <= priorRevision + 1L &&
                    current.pendingFastModeUpdate == null
                ) {
                    reportError(error.message ?: "无法调整倍速设置")
                }
            }
        }
    }

    // Records a pending update before sending. A valid response must report applied, the same
    // thread and epoch, a revision not below the baseline, and parsable fast-mode data. If the
    // desktop confirmed the request but not an override, the pending update stays with the
    // acknowledged revision and the watch is recovered. On failure, a definite rejection clears
    // the pending update and rethrows, while an uncertain failure marks it and throws
    // FastModeUncertainException if it is still current.
    suspend fun selectFastMode(enabled: Boolean) {
        val update = synchronized(approvalStateLock) {
            requireConnection()
            val current = state.value
            require(activeHost && current.canToggleFastMode) {
                FastMode.unavailableHint(current) ?: "正在等待电脑确认倍速设置"
            }
            val threadId = checkNotNull(current.threadId)
            val connectionEpoch = current.watch?.connectionEpoch
                ?.takeIf(String::isNotBlank)
                ?: error("电脑会话连接尚未就绪")
            // Already in the requested state, so no request is sent and no pending update is
            // recorded.
            if (current.fastMode.enabled == enabled) return
            PendingFastModeUpdate(
                requestRevision = fastModeRevision.incrementAndGet(),
                threadId = threadId,
                historyGeneration = current.historyGeneration,
                transportGeneration = transportGeneration.get(),
                connectionEpoch = connectionEpoch,
                enabled = enabled,
                baselineSettingsRevision = current.fastMode.revision
            ).also { update ->
                mutableState.update {
                    it.copy(pendingFastModeUpdate = update)
                }
            }
        }
        try {
            val response = rpc("thread/settings/update", update.params())

            require(response.optBoolean("applied") &&
                response.optString("threadId") == update.threadId &&
                response.optString("connectionEpoch") == update.connectionEpoch &&
                response.optLong("revision", -1L) >= update.baselineSettingsRevision &&
                DesktopFastMode.parse(
                    response,
                    update.connectionEpoch,
                    response.getLong("revision")
                ) != null
            ) { "电脑尚未确认倍速设置，请同步查看结果" }

            var needsWatchRecovery = false
            synchronized(approvalStateLock) {
                // A response for a request that is no longer current, or for a changed thread,
                // generation, epoch or transport, leaves state alone.
                mutableState.update { current ->
                    if (!activeHost ||
                        current.pendingFastModeUpdate?.requestRevision != update.requestRevision ||
                        !update.belongsTo(
                            current.threadId,
                            current.historyGeneration,
                            current.watch?.connectionEpoch,
                            transportGeneration.get()
                        )
                    ) {
                        return@update current
                    }
                    val next = reconcileDesktopFastMode(
                        current = current,
                        runtime = response,
                        connectionEpoch = update.connectionEpoch,
                        revision = response.getLong("revision")
                    )
                    val desktopConfirmedProvider = next.pendingFastModeUpdate
                        ?.takeIf { it.requestRevision == update.requestRevision }
                        ?.copy(uncertaintyMessage = null, acknowledgedRevision = response.getLong("revision"))
                    if (desktopConfirmedProvider != null &&
                        !FastMode.desktopOverrideConfirmed(desktopConfirmedProvider, next.fastMode)
                    ) {
                        needsWatchRecovery = true
                        return@update next.copy(
                            pendingFastModeUpdate = desktopConfirmedProvider
                        )
                    }
                    next.copy(pendingFastModeUpdate = null)
                }
            }
            if (needsWatchRecovery) {
                wake.trySend(Unit)
                requestWatchRecovery()
            }
        } catch (error: Exception) {
            val failed = update
            val definitiveRejection = (error is RelayApiException && MessageDelivery
                .rejectedBeforeInsertion(error.status, error.code)) ||
                (error is DesktopRpcException && error.code in FastMode.DEFINITE_REJECTIONS)
            if (!definitiveRejection) {
                var needsWatchRecovery = false
                synchronized(approvalStateLock) {
                    mutableState.update { current ->
                        needsWatchRecovery = false
                        val pending = current.pendingFastModeUpdate
                        if (pending?.requestRevision != failed.requestRevision ||
                            !pending.belongsTo(
                                current.threadId,
                                current.historyGeneration,
                                pending.connectionEpoch,
                                transportGeneration.get()
                            ) ||
                            current.sharedConnectionEpoch != null &&
                            current.sharedConnectionEpoch != failed.connectionEpoch ||
                            FastMode.confirmed(failed, current, transportGeneration.get())
                        ) return@update current
                        needsWatchRecovery = true
                        current.copy(
                            pendingFastModeUpdate = pending.copy(
                                uncertaintyMessage = "倍速设置可能已生效，正在同步确认"
                            )
                        )
                    }
                }
                if (needsWatchRecovery) {
                    wake.trySend(Unit)
                    requestWatchRecovery()
                }
                if (error is CancellationException) throw error
                if (needsWatchRecovery) throw FastModeUncertainException()
                return
            }
            synchronized(approvalStateLock) {
                mutableState.update { current ->
                    val pending = current.pendingFastModeUpdate
                    if (pending?.requestRevision == failed.requestRevision) {
                        current.copy(
                            pendingFastModeUpdate = null
                        )
                    } else {
                        current
                    }
                }
            }
            throw error
        }
    }


    // Selects a thread with a compare-and-set loop, so a concurrent selection change makes it
    // retry against fresh state. With expectedNewDraft, the switch is abandoned once that draft is
    // no longer selected. After selecting, it rebinds the startup catalog, saves the thread,
    // retires the old subscription, runs the initial watch, remembers the thread for notifications
    // and requests notification recovery.
    suspend fun openThread(id: String, expectedNewDraft: NewConversationDraft? = null) {
        var request: HistoryTicket? = null
        var watchRequest: WatchSession? = null
        var oldSubscription: String? = null
        synchronized(approvalStateLock) {
            while (true) {
                val beforeSelection = mutableState.value
                if (expectedNewDraft != null && !expectedNewDraft.isSelected(
                        beforeSelection.threadId,
                        beforeSelection.historyGeneration,
                        beforeSelection.pendingNewCwd,
                    )
                ) {
                    request = null
                    watchRequest = null
                    oldSubscription = null
                    break
                }
                val (history, selectedRequest) = beforeSelection.history.select(id)
                request = selectedRequest
                val oldWatch = beforeSelection.watch
                oldSubscription = oldWatch?.subscriptionId
                // Each selection gets a fresh subscription id, so replies to an older watch can be
                // told apart.
                val nextWatch = WatchSession(id, UUID.randomUUID().toString(), history.generation)
                val selectedTitle = beforeSelection.threads.firstOrNull { it.id == id }?.title ?: "会话"
                val selectedCwd = beforeSelection.threads.firstOrNull { it.id == id }?.cwd.orEmpty()
                val next = ContinueActionPolicy.selection(
                    beforeSelection,
                    beforeSelection.copy(
                        pendingNewCwd = null,
                        pendingModelSelection = null,
                        threadId = id,
                        threadTitle = selectedTitle,
                        cwd = selectedCwd,
                        items = emptyList(),
                        error = null,
                        history = history,
                        watch = nextWatch,
                        fastMode = DesktopFastMode(),
                    ),
                )
                if (mutableState.compareAndSet(beforeSelection, next)) {
                    watchRequest = nextWatch
                    break
                }
            }
        }
        val requestedWatch = watchRequest ?: return
        rebindDeferredStartupCatalog()
        save { it.put("lastThreadId", requestedWatch.threadId) }
        oldSubscription?.let { unwatchLater(it) }
        performWatch(requestedWatch, request)
        save { NotificationThreads.remember(it, requestedWatch.threadId) }
        requestNotificationRecovery()
    }

    // Records the id once and trims the set to its cap; a repeated id returns without sending. The
    // unwatch itself runs in the background, and its failure is ignored.
    internal fun unwatchLater(subscriptionId: String) {
        synchronized(approvalStateLock) {
            if (!retiredWatchSubscriptions.add(subscriptionId)) {
                return
            }
            while (retiredWatchSubscriptions.size > MAX_RETIRED_WATCH_SUBSCRIPTIONS) {
                retiredWatchSubscriptions.remove(retiredWatchSubscriptions.first())
            }
        }
        scope.launch {
            runCatching {
                rpc("thread/unwatch", JSONObject().put("subscriptionId", subscriptionId))
            }
        }
    }

    /** Drops the socket and the running poll and connects again at once. */
    fun reconnect() {
        if (!enabled || disposed) return
        activePollCall?.cancel()
        closeTransport()
        // Zeroing the attempt time lets the next round open a socket immediately.
        lastSocketAttempt = 0L
        loopOwner.ensureOwnedLoop()
        requestGatewayStatus(force = true)
        wake.trySend(Unit)
    }

    /** Answers a pending approval of [threadId] from the conversation, by its request id. */
    suspend fun reply(threadId: String?, requestId: String, decision: String, note: String?) {
        // A null threadId matches the request in any thread. A missing request throws as already
        // handled.
        val item = state.value.approvals.firstOrNull {
            it.id.toString() == requestId && (threadId == null || it.params.optString("threadId") == threadId)
        } ?: throw IllegalStateException("此请求已处理")
        answerApproval(item, JSONObject().put("decision", decision).apply { note?.let { put("note", it) } })
    }

    suspend fun refreshSharedThread() {
        recoverWatch()
    }

    // Background recovery that reports its failure as the state error. Skipped when
    // prepareWatchRecovery declines.
    private fun requestWatchRecovery() {
        val request = prepareWatchRecovery(automatic = true) ?: return
        scope.launch { runWatchRecovery(request) }
    }

    // Foreground recovery whose failure reaches the caller.
    private suspend fun recoverWatch() {
        val request = prepareWatchRecovery() ?: return
        request.second?.let(::unwatchLater)
        performWatch(request.first, null)
    }

    // Returns a new watch session for the selected thread together with the subscription it
    // replaces, or null when unlinked, offline, not shared, without a thread, or with a watch
    // already pending. Automatic calls also wait out the relay budget and the retry gate for this
    // key. The new session carries over the known item keys and turn ids.
    private fun prepareWatchRecovery(automatic: Boolean = false): Pair<WatchSession, String?>? =
        synchronized(approvalStateLock) {
            val current = state.value
            if (
                current.threadId == null ||
                !current.linked ||
                !current.desktopOnline ||
                !current.sharedSession
            ) {
                return null
            }
            if (current.watch?.pending == true) {
                return null
            }
            val transport = transportGeneration.get()
            val linkIdentity = link()
            // Key of everything a recovery depends on. A change of transport, link, epoch, roots,
            // thread or history generation counts as a new recovery for the retry gate.
            val recoveryKey = listOf(
                transport,
                linkIdentity?.optString("linkId"),
                current.sharedConnectionEpoch,
                current.projectRoots,
                current.threadId,
                current.historyGeneration,
            ).joinToString("\n")
            // Automatic retries back off while the relay is rate limited or the gate refuses this key.
            if (automatic &&
                (relayRateLimit.remainingMillis("POST", "/api/v1/messages") > 0 ||
                    !watchRetryGate.claim(recoveryKey, SystemClock.elapsedRealtime()))
            ) {
                return null
            }
            while (true) {
                val beforeRecovery = mutableState.value
                val threadId = beforeRecovery.threadId
                if (
                    threadId == null ||
                    !beforeRecovery.linked ||
                    !beforeRecovery.desktopOnline ||
                    !beforeRecovery.sharedSession ||
                    beforeRecovery.watch?.pending == true
                ) {
                    return null
                }
                val oldSubscription = beforeRecovery.watch?.subscriptionId
                val watch = WatchSession(
                    threadId,
                    UUID.randomUUID().toString(),
                    beforeRecovery.historyGeneration,
                    canonicalItemKeys = beforeRecovery.watch?.canonicalItemKeys.orEmpty(),
                    canonicalTurnIds = beforeRecovery.watch?.canonicalTurnIds.orEmpty(),
                )
                val next = beforeRecovery.copy(watch = watch)
                if (mutableState.compareAndSet(beforeRecovery, next)) {
                    return watch to oldSubscription
                }
            }
            // The loop only exits by returning, but the block still needs a final expression of
            // its type.
            @Suppress("UNREACHABLE_CODE")
            error("Unreachable")
        }


    /**
     * Subscribes to the thread of [request] and applies the returned snapshot to the state.
     * When [initial] is set, the snapshot's first page completes that history request.
     */
    internal suspend fun performWatch(request: WatchSession, initial: HistoryTicket?) {
        // The reply is validated (subscription, thread id, approval snapshot epoch and revision,
        // answered ids within ids) before state is touched, so a mismatched reply fails the watch
        // instead of being merged.
        try {
            val result = rpc(
                "thread/watch",
                JSONObject().put("threadId", request.threadId).put("subscriptionId", request.subscriptionId)
            )
            require(result.getString("subscriptionId") == request.subscriptionId) { "共享会话订阅身份不匹配" }
            val thread = result.getJSONObject("thread")
            require(thread.getString("id") == request.threadId) { "共享会话身份不匹配" }
            val page = ThreadHistory.parsePage(result.getJSONObject("page"))
            val live = ThreadHistory.parseLiveTurns(result.optJSONArray("liveTurns"))
            val epoch = result.getString("connectionEpoch")
            val revision = result.getLong("revision")
            val activeTurnId = result.opt("activeTurnId")
                ?.takeUnless { it == JSONObject.NULL }
                ?.toString()
                ?.takeUnless { it.isBlank() }
            val approvalSnapshot = result.optJSONObject("approvalSnapshot")
            val snapshotIds = approvalSnapshot?.getJSONArray("ids")
                ?.let { ids -> (0 until ids.length()).map { ids.getString(it) }.toSet() }
                ?: emptySet()
            val answeredIds = approvalSnapshot?.getJSONArray("answeredIds")
                ?.let { ids -> (0 until ids.length()).map { ids.getString(it) }.toSet() }
                ?: emptySet()
            require(
                approvalSnapshot == null || (
                    approvalSnapshot.getString("connectionEpoch") == epoch &&
                        approvalSnapshot.getLong("revision") == revision &&
                        snapshotIds.containsAll(answeredIds)
                    )
            ) { "电脑返回了不一致的审批状态快照" }

            var accepted: List<WatchEvent> = emptyList()
            var applied = false
            // Captured before applying, so approvals that disappear can lose their notifications
            // afterwards.
            val previousIds = state.value.approvals.map { it.id.toString() }.toSet()
            synchronized(approvalStateLock) {
                // The flags are reset at each run of the update lambda, which may repeat. The
                // snapshot applies only while acceptsWatchSnapshot still matches this request, and
                // an epoch change throws out to the failure path.
                mutableState.update { current ->
                    accepted = emptyList()
                    applied = false
                    val watch = current.watch
                    if (watch == null || !acceptsWatchSnapshot(current, request)) return@update current
                    require(current.sharedConnectionEpoch == null || current.sharedConnectionEpoch == epoch) {
                        "电脑连接已重建，请重新打开会话"
                    }
                    // Control requires both the reply's canControl and the thread's
                    // canAcceptDirectInput flag.
                    val transition = watch.snapshot(
                        epoch,
                        revision,
                        result.optBoolean("canControl", false) && thread.optBoolean("canAcceptDirectInput", false)
                    )
                    // An initial watch completes its history ticket with the first page; a
                    // recovery reconciles the page into the existing history. Live turns are
                    // reconciled on top in both cases.
                    var history = if (initial != null) {
                        current.history.complete(initial, page)
                    } else {
                        current.history.reconcileWatch(page)
                    }
                    if (live.turnIds.isNotEmpty()) history = history.reconcileWatch(live)
                    history = history.recordActiveTurn(activeTurnId)
                    val items = page.items + live.items
                    val title = thread.optString("name").ifBlank {
                        thread.optString("preview").take(50).ifBlank { "会话" }
                    }
                    val session = transition.session.copy(
                        canonicalItemKeys = transition.session.canonicalItemKeys + items.map { it.stableKey },
                        canonicalTurnIds = transition.session.canonicalTurnIds + page.turnIds + live.turnIds
                    )
                    var next = current.copy(
                        threadTitle = title,
                        cwd = thread.optString("cwd"),
                        items = TurnItemHistory.order(
                            CanonicalItems.snapshot(items, current.items, history.turnIds, history.turnStatuses),
                            history.itemWindows
                        ),
                        turnId = activeTurnId,
                        running = activeTurnId != null,
                        history = history,
                        watch = session
                    )
                    next = reconcileDesktopModelSelection(next, thread, epoch, revision)
                    next = ContinueActionPolicy.reconcile(
                        next,
                        if (thread.has("continueAction")) thread else result,
                        epoch,
                        revision,
                        transportGeneration.get(),
                        link()?.optString("linkId"),
                        true
                    )
                    accepted = transition.accepted
                    for (event in transition.accepted) {
                        next = reduceWatchEvent(next, event)
                    }
                    applied = true
                    if (approvalSnapshot == null) {
                        // Older gateways send no approval snapshot; pending approvals are kept as they are.
                        next.copy(
                            error = "请更新电脑共享网关；审批状态快照尚未就绪，现有请求已保留。"
                        )
                    } else {
                        save { ApprovalPersistence.reconcile(it, request.threadId, epoch, revision, snapshotIds, answeredIds) }
                        val restored = synchronized(lock) { ApprovalPersistence.restore(data) }
                        val responding = synchronized(lock) { ApprovalPersistence.respondingIds(data) }
                        val restoredIds = restored.map { it.id.toString() }.toSet()
                        next.copy(
                            approvals = restored,
                            respondingApprovalIds = (next.respondingApprovalIds intersect restoredIds) + responding
                        )
                    }
                }
                // Cancels notifications for the ids in previousIds minus (current minus
                // responding), skipping ids the ledger still marks for attention. For example,
                // with previous {a,b,c}, current {a,b} and responding {b}, current minus
                // responding is {a}, so b and c lose their notifications.
                if (applied) {
                    observeSelectedThread()
                    syncApprovalNotifications()
                    // Approvals that disappeared and are not awaiting a response lose their notification,
                    // unless the ledger still marks them for attention.
                    val currentIds = state.value.approvals.map { it.id.toString() }.toSet()
                    (previousIds - (currentIds - state.value.respondingApprovalIds))
                        .filter { id -> !synchronized(lock) { NotificationLedger.hasAttention(data, id) } }
                        .forEach { cancelRemoteNotification(context, NotificationLedger.approvalId(it)) }
                }
                watchEffects(accepted)
            }
        } catch (e: Exception) {
            // A failure marks the watch failed, and fails the initial history ticket, only while
            // the watch still has this request's subscription and generation.
            var failed = false
            mutableState.update { current ->
                failed = current.watch?.subscriptionId == request.subscriptionId &&
                    current.historyGeneration == request.historyGeneration
                if (failed) {
                    current.copy(
                        history = if (initial != null) current.history.fail(initial) else current.history,
                        watch = current.watch?.failed()
                    )
                } else {
                    current
                }
            }
            // Failures of a watch that has already been replaced are dropped.
            if (e is CancellationException || failed) throw e
        } finally {
            // On every exit, a subscription that is no longer selected is unwatched. An initial
            // watch then schedules any latest-history refresh requested in the meantime, and
            // deferred startup reads are released.
            if (state.value.watch?.subscriptionId != request.subscriptionId) {
                unwatchLater(request.subscriptionId)
            }
            if (initial != null) {
                schedulePendingHistoryRefresh(initial)
            }
            releaseStartupAuxiliaryReads()
        }
    }

    suspend fun loadOlderHistory() {
        loadHistory(HistoryLoadKind.OLDER)
    }

    // Claims a ticket from the history window for the turn's older items; no ticket means nothing
    // to load. The page is merged only while the ticket still matches, and a failure is rethrown
    // only for a matching ticket or for cancellation.
    suspend fun loadOlderTurnItems(turnId: String) {
        var request: TurnItemsTicket? = null
        mutableState.update { current ->
            val window = current.history.beginItems(turnId) ?: return@update current
            request = window.second
            current.copy(history = window.first)
        }
        val itemsRequest = request ?: return
        try {
            val page = TurnItemHistory.parsePage(
                rpc("thread/items/list", TurnItemHistory.params(itemsRequest)),
                itemsRequest
            )
            mutableState.update { current ->
                if (!current.history.matches(itemsRequest)) return@update current
                val history = current.history.completeItems(itemsRequest, page)
                current.copy(
                    items = TurnItemHistory.order(
                        ThreadHistory.merge(
                            page.items, current.items, history.turnIds,
                            history.turnStatuses, current.watch?.canonicalItemKeys.orEmpty()
                        ),
                        history.itemWindows
                    ),
                    history = history
                )
            }
        } catch (error: Exception) {
            var matched = false
            mutableState.update { current ->
                matched = current.history.matches(itemsRequest)
                if (!matched) return@update current
                current.copy(history = current.history.failItems(itemsRequest))
            }
            if (error is CancellationException || matched) throw error
        }
    }

    // Does nothing when the selected thread differs from expectedThread.
    suspend fun refreshCurrentLatest(expectedThread: String? = null) {
        loadHistory(HistoryLoadKind.LATEST, expectedThread)
    }

    // LATEST first records a latest-refresh request. When the window issues no ticket, only that
    // idle window is stored and nothing is fetched. Otherwise the page is fetched, failures go
    // through finishHistoryFailure, and any pending latest refresh is scheduled on every exit.
    private suspend fun loadHistory(kind: HistoryLoadKind, expectedThread: String? = null) {
        var request: HistoryTicket? = null
        mutableState.update { current ->
            if (expectedThread != null && current.threadId != expectedThread) return@update current
            val idle = if (kind == HistoryLoadKind.LATEST) {
                current.history.requestLatestRefresh()
            } else {
                current.history
            }
            val window = idle.begin(kind) ?: return@update current.copy(history = idle)
            request = window.second
            current.copy(history = window.first)
        }
        val historyRequest = request ?: return
        try {
            try {
                fetchHistoryPage(historyRequest)
            } catch (error: Exception) {
                finishHistoryFailure(historyRequest, error)
            }
        } finally {
            schedulePendingHistoryRefresh(historyRequest)
        }
    }

    // Runs only while the window is owned by owner and a latest refresh is pending. The background
    // loop claims one refresh ticket at a time and fetches it until no refresh is pending or
    // ownership changes. A failure ends the loop, and unexpected errors are reported only while
    // the window is still owned.
    private fun schedulePendingHistoryRefresh(owner: HistoryTicket) {
        if (!state.value.history.let { it.owns(owner) && it.pendingLatestRefresh }) return
        scope.launch {
            try {
                while (isActive) {
                    var request: HistoryTicket? = null
                    mutableState.update { current ->
                        if (!current.history.owns(owner)) return@update current
                        val window = current.history.beginPendingLatestRefresh()
                            ?: return@update current
                        request = window.second
                        current.copy(history = window.first)
                    }
                    val nextRequest = request ?: return@launch
                    try {
                        fetchHistoryPage(nextRequest)
                    } catch (error: Exception) {
                        finishHistoryFailure(nextRequest, error)
                        return@launch
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (state.value.history.owns(owner)) {
                    reportError(error.message ?: "无法刷新任务结果")
                }
            }
        }
    }

    // A ticket that no longer matches is skipped both before and after the rpc, so a stale page is
    // not merged.
    private suspend fun fetchHistoryPage(request: HistoryTicket) {
        if (!state.value.history.matches(request)) return
        val page = ThreadHistory.parsePage(rpc("thread/turns/list", ThreadHistory.pageParams(request)))
        mutableState.update { current ->
            if (!current.history.matches(request)) return@update current
            val history = current.history.complete(
                request,
                page,
                current.watch?.canonicalTurnIds.orEmpty()
            ).recordActiveTurn(current.turnId)
            current.copy(
                items = ThreadHistory.merge(
                    page.items, current.items, history.turnIds,
                    history.turnStatuses, current.watch?.canonicalItemKeys.orEmpty()
                ).let { TurnItemHistory.order(it, history.itemWindows) },
                history = history
            )
        }
    }

    // Fails the ticket's window only while the ticket still matches. The error is rethrown for
    // cancellation or a matching ticket, and dropped when the ticket is stale.
    private fun finishHistoryFailure(request: HistoryTicket, error: Exception) {
        var matched = false
        mutableState.update { current ->
            matched = current.history.matches(request)
            if (!matched) return@update current
            current.copy(history = current.history.fail(request))
        }
        if (error is CancellationException || matched) throw error
    }

    // Turns the screen into a new-conversation draft for cwd under a fresh history generation,
    // retires the old subscription and forgets the last thread. The returned key comes from that
    // generation, which sendText compares as expectedGeneration.
    fun createNewThread(cwd: String): String {
        val draft = synchronized(approvalStateLock) {
            var subscriptionId: String? = null
            var generation = 0L
            mutableState.update {
                subscriptionId = it.watch?.subscriptionId
                val history = it.history.clear()
                generation = history.generation
                it.copy(
                    threadId = null,
                    threadTitle = "新对话",
                    cwd = cwd,
                    items = emptyList(),
                    history = history,
                    pendingModelSelection = null,
                    pendingNewCwd = cwd,
                    pendingContinue = null,
                    fastMode = DesktopFastMode(),
                    pendingFastModeUpdate = null,
                )
            }
            subscriptionId to generation
        }
        rebindDeferredStartupCatalog()
        requestNotificationRecovery()
        draft.first?.let { unwatchLater(it) }
        save { it.remove("lastThreadId") }
        return localDraftKey(draft.second)
    }

    // Before sending, it checks images against capabilities, the expected thread and generation,
    // control, any pending continue or fast-mode update, a running turn and the chosen effort.
    // With a thread it starts a turn. Without one it creates a thread in pendingNewCwd, lists it
    // locally, consumes the model selection and opens it.
    suspend fun sendText(
        text: String,
        expectedThread: String? = state.value.threadId,
        expectedGeneration: Long = state.value.historyGeneration,
        images: List<ComposerImage> = emptyList(),
        onNewThreadAccepted: suspend (String) -> Unit = {},
    ) {
        val input = composerInput(text = text, images = images)
        val beforePassword = state.value
        if (images.isNotEmpty() && "image-input" !in beforePassword.capabilities) throw IllegalArgumentException("请更新电脑插件后发送图片")
        if (beforePassword.threadId != expectedThread || beforePassword.historyGeneration != expectedGeneration) {
            throw IllegalArgumentException("会话已切换，草稿已保留")
        }
        if (!beforePassword.canControl) throw IllegalArgumentException(beforePassword.controlHint)
        if (beforePassword.pendingContinue != null) throw IllegalArgumentException("请先同步确认电脑继续结果，草稿已保留")
        if (beforePassword.pendingFastModeUpdate != null) throw IllegalArgumentException("请等待电脑确认倍速设置，草稿已保留")
        if (beforePassword.running) {
            throw IllegalArgumentException("电脑已开始新的任务，请重新打开会话再补充指令，草稿已保留")
        }
        if (beforePassword.selectedEffort.isNotBlank()) {
            if ("reasoning-effort" !in beforePassword.capabilities) {
                throw IllegalArgumentException("请更新电脑插件后选择思考强度")
            }
            val efforts = ModelSelection
                .effectiveModel(beforePassword.models, beforePassword.selectedModel, beforePassword.desktopModel)
                ?.supportedEfforts
                .orEmpty()
            if (beforePassword.selectedEffort !in efforts) {
                throw IllegalArgumentException("模型支持的思考强度已变化，请重新选择，草稿已保留")
            }
        }
        // Re-reads live state right before the request, because the checks above used a snapshot.
        if (expectedThread != null) {
            if (state.value.threadId != expectedThread || !state.value.canControl || state.value.running) {
                throw IllegalArgumentException("会话状态已变化，请重新打开会话，草稿已保留")
            }
            val params = JSONObject().put("threadId", expectedThread).put("input", input)
            if (beforePassword.selectedModel.isNotBlank()) params.put("model", beforePassword.selectedModel)
            if (beforePassword.selectedEffort.isNotBlank()) params.put("effort", beforePassword.selectedEffort)
            rpc("turn/start", params)
        } else {
            val cwd = beforePassword.pendingNewCwd ?: throw IOException("请先选择新对话的项目，草稿已保留")
            val draft = NewConversationDraft(expectedGeneration, cwd)
            val params = draft.createParams(
                text = text,
                explicitModel = beforePassword.selectedModel,
                images = images,
                explicitEffort = beforePassword.selectedEffort,
            )
            val generation = transportGeneration.get()
            val expectedLinkId = link()?.optString("linkId")
            val result = rpc("thread/create", params)
            val created = result.getJSONObject("thread")
            val listedThread = createdConversationMetadata(
                thread = created,
                requestedCwd = cwd,
                prompt = text,
                roots = beforePassword.projectRoots,
            )
            val threadId = listedThread.id
            // The created thread is listed locally only if the transport and link are unchanged
            // and its cwd lies within the current roots.
            synchronized(approvalStateLock) {
                if (!disposed && enabled && transportGeneration.get() == generation && link()?.optString("linkId") == expectedLinkId &&
                    conversationWithinAllowedRoots(listedThread.cwd, state.value.projectRoots)
                ) {
                    // Keep the created thread listed locally for five minutes and replace any older entry with the same id.
                    unlistedCreatedThreadIds[threadId] = SystemClock.elapsedRealtime() + CREATED_THREAD_CATALOG_GRACE_MILLIS
                    threadCatalogGeneration.incrementAndGet()
                    catalogProgressTicket.incrementAndGet()
                    mutableState.update {
                        it.copy(threads = listOf(listedThread) + it.threads.filterNot { item -> item.id == threadId })
                    }
                }
            }
            consumeSubmittedModelSelection(beforePassword)
            onNewThreadAccepted(threadId)
            // The thread already exists on the desktop at this point, so failures to open or list
            // it are wrapped to say the first message was submitted.
            try { openThread(threadId, expectedNewDraft = draft) } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { throw IOException("首条消息已在电脑提交；同步新会话失败，请打开会话列表查看。", error) }
            try { refreshThreadHead() } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { throw IOException("首条消息已在电脑提交；同步新会话失败，请打开会话列表查看。", error) }
            return
        }
        // After a turn/start, the pending model selection that was sent is consumed.
        consumeSubmittedModelSelection(beforePassword)
    }

    private fun consumeSubmittedModelSelection(submitted: RemoteState) = consumeSubmittedModelSelection(submitted.pendingModelSelection)

    private fun consumeSubmittedModelSelection(submitted: PendingModelSelection?) = mutableState.update {
        it.copy(
            pendingModelSelection = ModelSelection.consumePending(
                current = it.pendingModelSelection,
                submitted = submitted,
                threadId = it.threadId,
                generation = it.historyGeneration,
            ),
        )
    }


    // Under approvalStateLock it checks the effort and link, claims the offer through
    // ContinueActionPolicy.claim and stores it as pendingContinue before sending. A definite
    // rejection clears it, requests watch recovery and rethrows. Other failures keep it, marked
    // uncertain, and start recovery without rethrowing. A failure for a claim that is no longer
    // current is dropped.
    suspend fun continueFailedTurn(
        expected: RemoteContinueOffer,
    ) {
        val claimed: PendingContinue
        synchronized(approvalStateLock) {
            requireConnection()
            val current = state.value
            require(activeHost) { "电脑主机已切换" }
            if (current.selectedEffort.isNotBlank()) {
                require(current.capabilities.contains("reasoning-effort")) { "请更新电脑插件后选择思考强度" }
                val model = ModelSelection.effectiveModel(
                    current.models,
                    current.selectedModel,
                    current.desktopModel
                )
                require(current.selectedEffort in (model?.supportedEfforts ?: emptyList())) { "模型支持的思考强度已变化，请重新选择" }
            }
            val connection = checkNotNull(link()?.optString("linkId")?.takeIf { it.isNotBlank() }) { "电脑配对不可用" }
            claimed = requireNotNull(
                ContinueActionPolicy.claim(
                    current,
                    expected,
                    UUID.randomUUID().toString(),
                    transportGeneration.get(),
                    connection
                )
            ) { "电脑继续状态已变化，请刷新会话" }
            mutableState.update { it.copy(pendingContinue = claimed) }
        }
        try {
            val response = rpc("turn/continue", claimed.params())
            require(ContinueActionPolicy.acknowledged(response, claimed)) { "电脑尚未确认继续操作" }
            consumeSubmittedModelSelection(claimed.submittedModelSelection)
            requestContinueRecovery(claimed.requestId)
        } catch (error: Exception) {
            val definitelyRejected = (error as? RelayApiException)
                ?.let { MessageDelivery.rejectedBeforeInsertion(it.status, it.code) } == true ||
                ((error as? DesktopRpcException)?.let { ContinueActionPolicy.definiteRejection(it.code) } == true)
            // A definite rejection clears the pending continue; otherwise it stays and is marked unconfirmed.
            val stillCurrent = synchronized(approvalStateLock) {
                var matched = false
                mutableState.update { current ->
                    val pending = current.pendingContinue
                    matched = pending?.requestId == claimed.requestId
                    when {
                        !matched -> current
                        definitelyRejected -> current.copy(pendingContinue = null)
                        else -> current.copy(
                            pendingContinue = pending?.copy(
                                uncertaintyMessage = ContinueActionPolicy.UNCERTAIN_MESSAGE
                            )
                        )
                    }
                }
                matched
            }
            if (error is CancellationException) throw error
            if (stillCurrent) {
                if (definitelyRejected) {
                    requestWatchRecovery()
                    throw error
                }
                requestContinueRecovery(claimed.requestId)
            }
        }
    }

    // Rewatches only while the same continue request is still pending on an enabled, active host.
    private fun requestContinueRecovery(requestId: String) {
        scope.launch {
            synchronized(approvalStateLock) {
                if (disposed || !enabled || !activeHost || state.value.pendingContinue?.requestId != requestId) {
                    return@launch
                }
            }
            // Recovery is best-effort; failures other than cancellation are ignored.
            try {
                recoverWatch()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
        }
    }

    // Sends only while the expected turn is the running, controllable turn on screen and no
    // continue is pending; images also require the image-input capability. The expected turn id is
    // sent with the request.
    suspend fun steerText(
        text: String,
        expectedThread: String,
        expectedTurn: String,
        images: List<ComposerImage> = emptyList()
    ) {
        val input = composerInput(text, images)
        val current = state.value
        require(current.pendingContinue == null) { "请先同步确认电脑继续结果，草稿已保留" }
        if (images.isNotEmpty()) {
            require(current.capabilities.contains("image-input")) { "请更新电脑插件后发送图片" }
        }
        require(
            current.canControl &&
                current.threadId == expectedThread &&
                current.turnId == expectedTurn &&
                current.running
        ) {
            "电脑任务已变化，请重新打开会话再补充，草稿已保留"
        }
        rpc(
            "turn/steer",
            JSONObject()
                .put("threadId", expectedThread)
                .put("expectedTurnId", expectedTurn)
                .put("input", input)
        )
    }

    // Stops the expected turn only while it is the running, controllable turn on screen.
    suspend fun interrupt(expectedThread: String, expectedTurn: String) {
        val current = state.value
        require(
            current.canControl &&
                current.threadId == expectedThread &&
                current.turnId == expectedTurn &&
                current.running
        ) { "电脑任务已变化，请重新打开会话再停止" }
        rpc(
            "turn/interrupt",
            JSONObject()
                .put("threadId", expectedThread)
                .put("turnId", expectedTurn)
        )
    }


    // Checks that the shared connection is usable, the approval is still live and unchanged, a
    // question's answer validates, and no answer is already in flight. The approval is marked
    // uncertain and responding before sending. An uncertain delivery keeps it responding and
    // triggers watch recovery; a definite failure records rejected_before_delivery and recomputes
    // responding ids from the ledger.
    suspend fun answerApproval(item: Approval, result: JSONObject?) {
        if (!state.value.canCreateThread) {
            require(false) { "电脑共享连接不可用，请恢复连接后再处理审批" }
        }
        val approvalId = item.id.toString()
        val liveApproval = state.value.approvals.firstOrNull { it.id.toString() == approvalId }
        require(liveApproval != null && liveApproval.method == item.method &&
            liveApproval.params.toString() == item.params.toString()) {
            "问题或审批状态已变化，请重新查看"
        }
        if (UserQuestions.isQuestion(item.method)) {
            val liveQuestion = UserQuestions.parse(liveApproval)
            check(liveQuestion != null) { "问题暂不可用，请在电脑上处理" }
            UserQuestions.validateResponse(liveQuestion, checkNotNull(result))
        }
        require(approvalId !in state.value.respondingApprovalIds) { "此审批回答已发送，正在等待电脑确认" }
        save {
            ApprovalPersistence.markUncertain(it, approvalId)
            if (UserQuestions.isQuestion(item.method)) ApprovalPersistence.rememberQuestionSubmission(it, approvalId)
        }
        mutableState.update {
            it.copy(respondingApprovalIds = it.respondingApprovalIds + approvalId)
        }
        try {
            send(
                JSONObject().put("type", "approval.response")
                    .put("id", item.id)
                    .put("result", result ?: JSONObject.NULL)
            )
        } catch (error: DeliveryUncertainException) {
            wake.trySend(Unit)
            requestWatchRecovery()
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            save { ApprovalPersistence.responseError(it, approvalId, "rejected_before_delivery") }
            val responding = synchronized(lock) { ApprovalPersistence.respondingIds(data) }
            mutableState.update {
                it.copy(respondingApprovalIds = (it.respondingApprovalIds - approvalId) + responding)
            }
            throw error
        }
    }

    // Reads one image of a message, cached under a key of link, thread, turn, item and index, for
    // example "L:T:U:I:0". Cached and fetched images are returned only while the same thread,
    // history generation, roots and link are still selected; otherwise the read is cancelled.
    suspend fun readMessageImage(
        threadId: String,
        turnId: String,
        itemId: String,
        imageIndex: Int
    ): ComposerImage {
        val snapshot = state.value
        require(snapshot.threadId == threadId && snapshot.linked && snapshot.desktopOnline) {
            "请连接电脑后重新打开图片"
        }
        require("image-history" in snapshot.capabilities) { "请更新电脑插件后查看历史图片" }
        require(imageIndex >= 0 && turnId.isNotBlank() && itemId.isNotBlank()) { "图片所属消息不可用" }
        val currentLinkId = link()?.optString("linkId") ?: throw IOException("配对已断开")
        val cacheKey = "$currentLinkId:$threadId:$turnId:$itemId:$imageIndex"
        synchronized(messageImages) { messageImages[cacheKey] }?.let { cached ->
            if (stillSelected(threadId, snapshot, currentLinkId)) return cached
        }
        val raw = rpc(
            "thread/image/read",
            JSONObject()
                .put("threadId", threadId)
                .put("turnId", turnId)
                .put("itemId", itemId)
                .put("imageIndex", imageIndex)
        )
        if (!stillSelected(threadId, snapshot, currentLinkId)) throw CancellationException("图片所属会话已切换")
        val image = withContext(Dispatchers.Default) {
            MessageImageLoad(raw, threadId, turnId, itemId, imageIndex)(this)
        }
        synchronized(approvalStateLock) {
            if (!stillSelected(threadId, snapshot, currentLinkId)) throw CancellationException("图片所属会话已切换")
            synchronized(messageImages) {
                // Because of access order, first() is the least recently read entry, so adding a
                // 13th image drops that one. 12,582,912 bytes is 12 × 1,048,576.
                messageImages[cacheKey] = image
                // Drop the oldest entries until at most 12 images and 12 MiB remain cached.
                while (
                    messageImages.size > 12 ||
                    messageImages.values.sumOf { it.byteCount.toLong() } > 12_582_912L
                ) messageImages.remove(messageImages.keys.first())
            }
        }
        return image
    }

    // True while linked and online, on the same thread, history generation and roots, and with the
    // same saved link id.
    private fun stillSelected(threadId: String, snapshot: RemoteState, currentLinkId: String) =
        state.value.run {
            linked && desktopOnline &&
                this.threadId == threadId &&
                historyGeneration == snapshot.historyGeneration &&
                projectRoots == snapshot.projectRoots
        } && link()?.optString("linkId") == currentLinkId

    // Cancels the current transfer's job with a message; when there is no job, nothing happens.
    fun cancelArtifactDownload() {
        artifactDownloadJob?.cancel(CancellationException("文件传输已取消"))
    }

    // Copies params, adds the type and a fresh id, and waits for the matching reply. The 45-second
    // bound covers both sending and waiting, and a timeout becomes IOException. The call entry is
    // removed on every exit.
    internal suspend fun artifactRequest(
        type: String,
        params: JSONObject,
        checkCurrent: () -> Unit
    ): JSONObject {
        checkCurrent()
        val id = java.util.UUID.randomUUID().toString()
        val pending = CompletableDeferred<JSONObject>()
        calls[id] = pending
        try {
            return withTimeout(45000) {
                send(JSONObject(params.toString()).put("type", type).put("id", id))
                wake.trySend(Unit)
                pending.await()
            }
        } catch (error: TimeoutCancellationException) {
            throw IOException("文件传输超时，请重试", error)
        } finally {
            calls.remove(id)
        }
    }


    // 同一时间只允许一个文件传输，锁被占用时直接失败；传输在 IO 线程进行。
    suspend fun fetchArtifact(path: String): Pair<File, String> = withContext(Dispatchers.IO) {
        require(artifactDownloadLock.tryLock()) { "已有文件正在传输" }
        try {
            // coroutineScope makes the lock wait until every child that the transfer launches has
            // finished.
            coroutineScope { transferArtifact(path) }
        } finally {
            artifactDownloadLock.unlock()
        }
    }

    // Release check without device auth or host transport, so it works while unpaired or
    // disconnected; api also skips the account session for this path.
    suspend fun checkUpdate(): JSONObject =
        api("GET", "/api/v1/releases/android", auth = false, hostTransport = false)

    // Downloads with this repository's HTTP client.
    suspend fun downloadUpdate(release: JSONObject): File = UpdateManager(context, http).download(release)

    // 计数并标记动作忙碌，随后在 scope 中执行动作。
    fun runAction(block: suspend () -> Unit) {
        // Clears the error and sets busy before launching. runActionBlock decrements the count and
        // clears busy once no action remains.
        actionCount.incrementAndGet()
        mutableState.update { it.copy(error = null, busy = true) }
        scope.launch { runActionBlock(block) }
    }

    // 拿不到命令闸时返回 false；拿到后标记状态并在 scope 中执行命令。
    fun runCommand(block: suspend () -> Unit): Boolean {
        val token = commandGate.acquire() ?: return false
        mutableState.update { it.copy(error = null, commandBusy = true) }
        scope.launch { runCommandBlock(block, token) }
        return true
    }
}

internal const val WATCH_RETRY_MAX_MILLIS = 60000L

/**
 * Caps retiredWatchSubscriptions, so adding the 129th id evicts the oldest one.
 */
internal const val MAX_RETIRED_WATCH_SUBSCRIPTIONS = 128

