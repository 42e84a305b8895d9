package cn.pridevik.astraremote

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

class RemoteRepository(
  private val context: Context,
  val hostId: String = "legacy",
  storeNamespace: String = hostId,
  relayClient: OkHttpClient? = null,
  private val account: RelayAccount = cloudAccount(context),
  private val pairingGuard: suspend (String, suspend () -> Unit) -> Unit = { _, operation -> operation() }
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Retries and redirects are off, so a failed or redirected relay request surfaces to the caller
  // instead of being silently resent or sent to another origin.
  private val http = relayClient ?: OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(35, TimeUnit.SECONDS)
    .writeTimeout(35, TimeUnit.SECONDS)
    .callTimeout(45, TimeUnit.SECONDS)
    .retryOnConnectionFailure(false)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

  private val store = SecureStore(context, storeNamespace)
  // If the store cannot be read, the repository starts from an empty record flagged with
  // storageError rather than failing construction; the state then carries the reset message and
  // connectionMetadata reports storage as not ready.
  private val data = runCatching {
    store.read().also { persisted ->
      if (migrateSavedRelayOrigin(persisted)) store.write(persisted)
    }
  }.getOrElse { JSONObject().put("storageError", true) }
  private val lock = Any()
  private val approvalStateLock = Any()
  private val pollLock = Mutex()
  private val notificationDispatchLock = Any()
  // Access-order LinkedHashMap: reads move an entry to the tail, so the head is always the least
  // recently used image.
  private val messageImages = LinkedHashMap<String, ComposerImage>(16, 0.75f, true)
  private var notificationStream = NotificationStream()
  private var notificationWatchJob: Job? = null
  private var notificationWatchGeneration = 0L
  private var lastNotificationDispatch = 0L
  private var lastNotificationWatchAt = 0L
  @Volatile
  private var notificationThread: String? = null
  private var pinnedThreadHydrationJob: Job? = null
  private var notificationWatchSignature = ""
  private var notificationSnapshotVersion = NotificationSnapshotVersion()
  private val notificationRetryGate = NotificationRetryGate()
  private val watchRetryGate = NotificationRetryGate()
  private val retiredWatchSubscriptions = linkedSetOf<String>()
  private val notificationDiscoveryBuffer = NotificationDiscoveryBuffer()
  private val registrationLock = Mutex()
  private val modelRefreshLock = Mutex()
  private val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
  private val artifactDownloadLock = Mutex()
  @Volatile
  private var artifactDownloadJob: Job? = null
  private val threadCatalogGeneration = AtomicLong()
  private val threadCatalogReads = ScopedReadGate()
  private val threadCatalogCache = ThreadCatalogCache()
  private val catalogProgressTicket = AtomicLong()
  private val unlistedCreatedThreadIds = LinkedHashMap<String, Long>()
  private var automaticCatalogJob: Job? = null
  private var automaticCatalogScope: StartupSyncScope? = null
  private var deferredStartupCatalog: StartupSyncScope? = null
  private val commandGate = CommandGate()
  private val actionCount = AtomicInteger()
  private val successfulPollGeneration = AtomicLong()
  private val gatewayStatusGeneration = AtomicLong()
  private var gatewayStatusJob: Job? = null
  // Starting at -15 seconds makes the first gateway status request pass a 15 second spacing check
  // right away, even when elapsed time is near zero.
  private var lastGatewayStatusRequestAt = -15_000L
  @Volatile
  private var lastGatewayStatusAt = 0L
  @Volatile
  private var lastSuccessfulPollAt = 0L
  @Volatile
  private var lastTransportProgressAt = 0L
  private var lastDesktopActivity = 0L
  private var lastSocketAttempt = 0L
  private var socket: WebSocket? = null
  private val wake = Channel<Unit>(Channel.CONFLATED)
  // A saved thread is restored only while a link record exists; without a link the last thread id
  // is ignored.
  private val restoredThread = data.optString("lastThreadId")
    .takeIf { data.has("link") && it.isNotBlank() }
  private val mutableState = MutableStateFlow(
    RemoteState(
      pairedSnapshot = data.has("token"),
      linkSnapshot = data.has("link"),
      selectedThread = restoredThread,
      pairingSnapshot = data.has("pendingPairing"),
      approvals = ApprovalPersistence.restore(data),
      historyWindowSnapshot = if (restoredThread != null) {
        // A restored thread starts with a history window anchored on that thread instead of an
        // empty window.
        HistoryWindow(restoredThread, 1)
      } else {
        HistoryWindow()
      },
      respondingApprovalIds = ApprovalPersistence.respondingIds(data),
      conversationDrawerSnapshot = ConversationDrawerState.restore(data),
      cloudSignInRequired = !account.state.value.authenticated,
      storageError = data.optBoolean("storageError")
        .takeIf { it }
        ?.let { "设备安全存储不可用，请在设置中重置本机配对后重试。" },
      backgroundEnabledSnapshot = data.optBoolean("backgroundEnabled"),
      deviceId = data.optString("deviceId")
    )
  )
  val state: StateFlow<RemoteState> = mutableState
  private val loopOwner = SyncLoopOwner(
    scope = scope,
    start = ::startSyncLoops,
    stop = ::stopSync,
    onEnable = { wake.trySend(Unit) }
  )
  private val relayRateLimit = RelayRequestBudget(SystemClock::elapsedRealtime, System::currentTimeMillis)
  @Volatile
  private var disposed = false

  @Volatile
  private var enabled = true

  @Volatile
  private var activeHost = true

  @Volatile
  private var notificationHostName = ""
  @Volatile
  private var activePollCall: Call? = null
  private val transportGeneration = AtomicLong()
  private val payloadReassembler = PayloadReassembler { SystemClock.elapsedRealtime() }
  private val modelSelectionRevision = AtomicLong()
  private val fastModeRevision = AtomicLong()

  init {
    scope.launch {
      // The revision is captured before collecting, so the current value replayed by the StateFlow
      // does not trigger a catalog refresh; only later account changes do, each with a new catalog
      // generation.
      var revision = account.state.value.revision
      account.state.collect { accountState ->
        if (accountState.revision != revision) {
          revision = accountState.revision
          requestAutomaticCatalog(threadCatalogGeneration.incrementAndGet())
        }
      }
    }
  }

  private fun readString(key: String): String = synchronized(lock) { data.optString(key) }

  /** Returns a detached copy of the saved link record. */
  private fun link(): JSONObject? = synchronized(lock) {
    // The copy is made by reserialising under the lock, so callers can read or edit it without
    // holding the lock and without touching the live record.
    data.optJSONObject("link")?.let { JSONObject(it.toString()) }
  }

  private fun save(block: (JSONObject) -> Unit) {
    synchronized(lock) {
      // Every write is refused once the host is disposed, so a late caller cannot recreate the
      // store after the host was removed.
      check(!disposed) { "主机已移除" }
      block(data)
      // The whole record is rewritten under the same lock as the mutation, so readers holding the
      // lock never see a change that is not yet persisted.
      store.write(data)
    }
  }

  /** Persists only while the given transport generation is still the current one. */
  private fun saveForTransport(generation: Long, block: (JSONObject) -> Unit) {
    synchronized(lock) {
      // Rejecting with CancellationException lets a transport coroutine whose generation was
      // superseded, or whose host was disabled or disposed, unwind as cancelled instead of writing
      // stale link data over the current record.
      if (disposed || !enabled || transportGeneration.get() != generation) {
        throw CancellationException("主机连接已改变")
      }
      block(data)
      store.write(data)
    }
  }

  internal fun desktopIdentity(): String? = synchronized(lock) {
    val record = data.optJSONObject("link") ?: data.optJSONObject("pendingPairing")
    record?.optString("desktopId")?.takeIf { it.isNotBlank() }
  }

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
      // A key that fails to decode gives a null fingerprint rather than an exception, while the
      // host still reports as paired.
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
    // Desktop id and version are exposed only when fully paired, so a partial or pending link
    // never leaks into the metadata.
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

  internal fun setActiveHost(value: Boolean) {
    val wasActive = activeHost
    activeHost = value
    if (!value) {
      cancelArtifactDownload()
      // Model, fast mode and download state are cleared only on an active-to-inactive transition;
      // repeated deactivation just cancels any download again.
      if (wasActive) {
        mutableState.update {
          it.copy(
            artifactDownload = null,
            fastMode = DesktopFastMode(),
            fastModeError = null,
            models = null,
            modelError = null
          )
        }
      }
    }
  }
}
