package cn.pridevik.astraremote

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class RemoteRepository(
    private val context: Context,
    private val client: AppServerClient,
    private val db: RemoteDb,
    settings: HostSettings,
    private val log: RemoteLog,
    private val onHostUpdated: (HostSettings) -> Unit,
) {
    companion object {
        private const val EVENT_BUFFER_CAPACITY = 512
        private const val PAGE_SIZE = 20
        private const val MIN_CONTENT_PAGE_RECORDS = 48
        private const val MAX_CONTENT_PAGES_PER_SCROLL = 24
        private const val DEBOUNCE_MS = 80L
    }

    /**
     * SupervisorJob keeps one failing launched task from cancelling the others in this scope.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Default)
    private val watchLock = kotlinx.coroutines.sync.Mutex()
    private val workspaceCreateLock = kotlinx.coroutines.sync.Mutex()
    private val modelRefreshLock = kotlinx.coroutines.sync.Mutex()
    private val historyLock = kotlinx.coroutines.sync.Mutex()
    private val historyIndexJob = AtomicReference<Job?>()
    private val attachments = cn.pridevik.astraremote.domain.AttachmentManager(context)
    private val historyTracker = HistoryAttachmentTracker()
    private val commandExecutionOutputs = ConcurrentHashMap<String, StringBuilder>()
    private val commandExecutionOutputActions = ConcurrentHashMap<String, LocalAction>()
    private val commandExecutionOutputBytes = AtomicInteger(0)
    private val outputMayBeClear = ReentrantLock()
    private val nextLocalIdCounter = AtomicLong(RemoteDb.nextLocalItemId())
    private val approvalStateLock = Object()

    @Volatile
    private var disposed = false

    @Volatile
    private var enabled = false

    @Volatile
    private var activeHost = false
    private val transportGeneration = AtomicLong(0)
    private val modelSelectionRevision = AtomicLong(0)
    private var watchTransportGeneration = 0L
    private var historyTransportGeneration = 0L
    private var eventSequence = 0L
    private var expectedEventSequence = 1L
    private var firstUnappliedEventSequence = 0L
    private val pendingEvents = sortedMapOf<Long, FullEvent>()
    private var replayInProgress = false
    private val watchRetries = AtomicInteger(0)
    private val watchDown = AtomicBoolean(false)
    private var eventLoopJob: Job? = null
    private var watchRecoveryJob: Job? = null
    private var eventChannel: Channel<FullEvent>? = null
    private val flushScheduled = AtomicBoolean(false)

    @Volatile
    private var appContext: HostApplicationContext = HostApplicationContext(context.applicationContext)

    @Volatile
    private var transcriptJson: JSONObject = HistoryContentIndex.readEmptyContent()

    private val mutableState = MutableStateFlow(
        RemoteState(workspace = settings.defaultWorkspace, busy = true),
    )
    private val state: StateFlow<RemoteState> = mutableState.asStateFlow()

    /**
     * Each derived flow is shared eagerly in the repository scope, so value is current even with
     * no collectors; the initial values cover the moment before the first mapping runs.
     */
    val items: StateFlow<List<Any>> = mutableState.map { it.items }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    val usage: StateFlow<Usage?> = mutableState.map { it.usage }
        .stateIn(scope, SharingStarted.Eagerly, null)
    val loadingOlder: StateFlow<Boolean> = mutableState.map { it.loadingOlder }
        .stateIn(scope, SharingStarted.Eagerly, false)
    val hasOlder: StateFlow<Boolean> = mutableState.map { it.hasOlder }
        .stateIn(scope, SharingStarted.Eagerly, false)
    val defaultWorkspace: StateFlow<String> = mutableState.map { it.defaultWorkspace }
        .stateIn(scope, SharingStarted.Eagerly, settings.defaultWorkspace)

    init {
        // Loading JSONObject during construction keeps that cost off the first later use.
        org.json.JSONObject.NULL.toString() // Touches JSONObject so its class is loaded here
        scope.launch {
            // Startup restore order: legacy and orphaned data are cleared before stores are
            // published, and pruning runs last once items are loaded. Any failure aborts the rest
            // and is reported as a reconnect.
            try {
                db.clearLegacyTranscripts()
                db.cleanupOrphanedToolArtifacts()
                clearExpiredPreviews()
                publishLocalActionStore(db.localActions())
                publishWorkspaceStore(db.workspaceStates())
                publishStore(db.items(settings.host))
                db.pruneOrphanedToolArtifacts()
            } catch (e: Exception) {
                reportError("无法恢复会话，正在重新连接")
            }
        }
    }

    suspend fun refreshModels() {
        // tryLock makes concurrent refreshes collapse into one: a second caller returns at once
        // instead of queueing, and only the lock holder reaches the finally block that unlocks.
        if (!modelRefreshLock.tryLock()) return
        val generation = transportGeneration.get()
        try {
            mutableState.update { it.copy(loadingModels = true) }
            val result = rpc("model/list", JSONObject().put("limit", 100))
            val parsed = ModelSelection.parseModels(result)
            // The generation is read before the RPC; if the transport changed while model/list was
            // in flight, the result belongs to a stale connection and is dropped rather than
            // published.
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
            // Reached only when the open thread advertises fast-mode and either of its
            // enabled/available flags is still null.
            recoverWatch()
        } finally {
            // loadingModels is cleared on every exit path, including the early return below and a
            // failing RPC, so the UI never stays stuck in loading.
            mutableState.update { it.copy(loadingModels = false) }
            modelRefreshLock.unlock()
        }
    }

    fun requestModelsRefresh() {
        scope.launch {
            try {
                refreshModels()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are shown only for a live, active host; failures after removal or while
                // another host is active stay silent.
                if (!disposed && activeHost) {
                    reportError(e.message ?: "无法更新模型")
                }
            }
        }
    }

    fun selectModel(model: String) {
        synchronized(approvalStateLock) {
            check(!disposed) { "主机已移除" }
            // An empty id means "clear the pending selection"; any other id must be in the
            // currently loaded model list, so selection before the first refresh fails.
            require(model.isEmpty() || state.value.models.any { it.id == model }) { "模型暂不可用，请刷新会话" }
            // The revision is bumped under approvalStateLock, so revisions are handed out in the
            // same order the pending selections are written.
            val revision = modelSelectionRevision.incrementAndGet()
            mutableState.update { s ->
            if (model.isEmpty()) {
                s.copy(
                    pendingModelSelection = null
                )
            } else {
                // The effort the user currently sees (selected, else desktop) is carried over,
                // then validEffort adapts it to what the new model supports.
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

    fun selectEffort(effort: String) {
        synchronized(approvalStateLock) {
            check(!disposed) { "主机已移除" }
            val observed = state.value
            // The model that will receive this effort: the selected one, else the desktop one;
            // when neither resolves, nothing is recorded.
            val model = ModelSelection.effectiveModel(observed.models, observed.selectedModel, observed.desktopModel)
            if (effort.isNotEmpty()) {
                // An empty effort skips the support check and is stored as null, meaning no
                // explicit effort.
                require((model?.supportedEfforts ?: emptyList()).contains(effort)) { "此模型不支持该思考强度" }
            }
            if (model != null) {
                val revision = modelSelectionRevision.incrementAndGet()
                // The snapshot taken above is compared inside update so that a thread switch
                // between reading state and writing it cannot attach this effort to another
                // thread.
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

}
