package cn.pridevik.astraremote

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicLong

class RemoteRepository(context: Context) {
    private val context = context.applicationContext
    private val lock = Any()
    private val approvalStateLock = Any()
    private val notificationDispatchLock = Any()
    private var notificationStream = NotificationStream()
    private var notificationWatchSignature = ""
    private var notificationSnapshotVersion = NotificationSnapshotVersion()
    private val notificationRetryGate = NotificationRetryGate()
    private val notificationDiscoveryBuffer = NotificationDiscoveryBuffer()
    private val threadCatalogGeneration = AtomicLong(0)
    private val threadCatalogReads = ScopedReadGate()
    private val catalogProgressTicket = AtomicLong(0)
    private val successfulPollGeneration = AtomicLong(0)
    private val gatewayStatusGeneration = AtomicLong(0)
    @Volatile
    private var notificationThread: String? = null

    suspend fun syncForWorker(): Boolean {
        // Returning true when sync is disabled, disposed, not linked or background is off reports
        // success, so there is nothing left to retry.
        if (!enabled || disposed || !state.value.backgroundEnabled || !state.value.linked) {
            return true
        }
        // Generation counters are captured before any work starts, so only a poll or status reply
        // that completes after this point counts as fresh for this worker run.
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
                    // Readiness is read under approvalStateLock, the same lock
                    // resetNotificationWatch takes, so the stream and signature are never seen
                    // half reset.
                    val ready = synchronized(approvalStateLock) {
                        val currentState = state.value
                        val signature = link()?.optString("linkId")
                            ?.let { linkId ->
                                notificationSignature(
                                    currentState, notificationInterests(currentState), linkId)
                            }
                        // The watch counts as ready only when its signature matches the one built
                        // from the current link, epoch, project roots and interests; a blank
                        // signature after a reset never matches.
                        val notificationReady = notificationSubscriptionReady(
                            notificationStream,
                            currentState.sharedConnectionEpoch,
                            signature != null &&
                                notificationWatchSignature.isNotBlank() &&
                                notificationWatchSignature == signature)
                        freshWorkerSyncReady(
                            currentState,
                            pollStartedAfter = pollStartedAfter,
                            pollSucceededAfter = successfulPollGeneration.get(),
                            notificationWatchReady = notificationReady,
                            statusSucceededAfter = gatewayStatusGeneration.get() > statusStartedAfter)
                    }
                    if (ready) {
                        break
                    }
                    delay(250L)
                }
                // Pending notices are posted only after readiness, inside the timeout; on timeout
                // the method returns false and nothing is posted.
                postPendingNotifications()
                true
            } ?: false
        } finally {
            // endWorker runs on every exit path, including timeout and cancellation, so the worker
            // hold on the loop is always released.
            loopOwner.endWorker()
        }
    }

    private var lastNotificationDispatch = 0L

    fun openNotificationThread(id: String) {
        if (id.isBlank() || id.length > 256 || !enabled || disposed) return
        val currentState = state.value
        // Without a live shared session the thread is only remembered and the loop woken, so it
        // can be opened once the connection is up.
        if (!currentState.linked || !currentState.desktopOnline || !currentState.sharedSession) {
            notificationThread = id
            start()
            wake.trySend(Unit)
            return
        }
        scope.launch {
            runCatching {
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

    fun postPendingNotifications() {
        synchronized(approvalStateLock) {
            // Locks are always taken in the order approvalStateLock, notificationDispatchLock,
            // lock; keep this order elsewhere to avoid deadlock.
            synchronized(notificationDispatchLock) {
                if (!enabled || disposed || !state.value.linked) return
                val nowElapsed = SystemClock.elapsedRealtime()
                // Dispatch is throttled to one batch per second; the clock only advances when
                // something was actually posted, so a batch that fails can be retried at once.
                if (nowElapsed - lastNotificationDispatch < 1_000L) return
                // At most four pending notices are posted per call; the rest wait for later calls.
                val pending = synchronized(lock) { NotificationLedger.pending(data) }.take(4)
                var posted = false
                pending.forEach { notice ->
                    val title = notificationHostName?.takeIf(String::isNotBlank)
                        ?.let { "$it · ${notice.title}" }
                        ?: notice.title
                    if (
                        notifyRemote(
                            context, title, notice.body, notice.id, notice.threadId, hostId)
                    ) {
                        // A notice is marked posted in the ledger only if notifyRemote succeeded,
                        // so failed ones stay pending.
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

    private fun syncApprovalNotifications() {
        synchronized(approvalStateLock) {
            val currentState = state.value
            save {
                NotificationLedger.reconcileApprovals(
                    it, currentState.approvals, ApprovalPersistence.answeredIds(it))
            }
        }
    }

    private fun resetNotificationWatch(clearMetadata: Boolean = false) {
        synchronized(approvalStateLock) {
            // Bumping the generation and blanking the signature makes any running watch stale and
            // blocks worker readiness until a new watch matches.
            notificationWatchGeneration++
            notificationWatchSignature = ""
            notificationWatchJob?.cancel()
            notificationWatchJob = null
            notificationStream = NotificationStream()
            notificationSnapshotVersion = NotificationSnapshotVersion()
            notificationRetryGate.reset()
            notificationDiscoveryBuffer.clear()
            if (clearMetadata) {
                // Attention ids are copied under lock first, so the same ids are resolved in the
                // ledger and have their notifications cancelled.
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

    private fun notificationInterests(current: RemoteState): List<String> {
        val baseline = synchronized(lock) { NotificationThreads.read(data) }
        val activeThread = current.threadId
        return if (activeThread == null) {
            baseline
        } else {
            (baseline.filterNot { it == activeThread } + activeThread).takeLast(8)
        }
    }

    private fun notificationSignature(
        current: RemoteState,
        interests: List<String>,
        linkId: String
    ): String = listOf(
        linkId,
        current.sharedConnectionEpoch,
        current.projectRoots.joinToString("|"),
        interests.joinToString("|")).joinToString("\n")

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

    private fun requestAutomaticCatalogRefresh() {
        synchronized(approvalStateLock) {
            val currentState = state.value
            val owner = startupSyncScope(currentState) ?: return
            // While the selected watch has priority, the catalog refresh is deferred with its
            // scope kept instead of being dropped.
            if (
                prioritizeSelectedWatch(
                    threadListOnScreen = isOnScreen(),
                    state = currentState)
            ) {
                deferredStartupCatalog = owner
            } else {
                deferredStartupCatalog = null
                launchAutomaticCatalogRefresh(owner)
            }
        }
    }

    internal fun cancelStartupCatalog() {
        synchronized(approvalStateLock) {
            deferredStartupCatalog = null
            automaticCatalogScope = null
            automaticCatalogJob?.cancel()
            automaticCatalogJob = null
            threadCatalogReads.clear()
            // Bumping both counters makes late results and progress from a cancelled catalog read
            // get ignored.
            threadCatalogGeneration.incrementAndGet()
            catalogProgressTicket.incrementAndGet()
            mutableState.update { it.copy(catalogLoading = false) }
        }
    }

}
