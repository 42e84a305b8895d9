package cn.pridevik.astraremote

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class RemoteRepository(
    private val context: Context,
    private val scope: CoroutineScope,
    private val data: JSONObject,
    private val loopOwner: SyncLoopOwner,
    private val relayRateLimit: RelayRequestBudget
) {
    private var automaticCatalogJob: Job? = null
    private var automaticCatalogScope: StartupSyncScope? = null
    @Volatile private var disposed = false
    private val lock = Any()
    private val approvalStateLock = Any()
    private var notificationStream = NotificationStream.from(RemoteStateMachine.stringSet(data.optJSONArray("notificationThreads")))
    private var notificationWatchSignature: String? = null
    private var notificationSnapshotVersion = (data.opt("notificationSnapshotVersion") as? JSONObject)?.let {
        NotificationSnapshotVersion(it.optLong("scopeRevision", -1L), it.optLong("connectionRevision", -1L))
    } ?: NotificationSnapshotVersion(-1L, -1L)
    private var lastNotificationWatchAt = 0L
    private var notificationWatchGeneration = 0L
    private var notificationWatchJob: Job? = null
    private val notificationRetryGate = NotificationRetryGate()
    private val notificationDiscoveryBuffer = NotificationDiscoveryBuffer()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val mutableState = MutableStateFlow(RemoteStateMachine.loadInitial(data))
    val state: StateFlow<RemoteState> = mutableState.asStateFlow()
    @Volatile var enabled = false

    private fun requestNotificationRecovery(force: Boolean) {
        synchronized(approvalStateLock) {
            if (disposed || !enabled) return
            // No watch is started while the relay budget for message posts is still counting down.
            if (relayRateLimit.remainingMillis("POST", "/api/v1/messages") > 0L) return
            val current = state.value
            if (!current.linked || !current.desktopOnline || !current.sharedSession
                || "notifications" !in current.capabilities
            ) return
            // A watch for the selected thread, or a running catalog for a new conversation, takes
            // priority over the general recovery.
            if (prioritizeSelectedWatch(isOnScreen(), current)) return
            val onScreen = isOnScreen()
            val catalogRunning = automaticCatalogScope == startupSyncScope(current) &&
                automaticCatalogJob?.isActive == true
            if (prioritizeNewConversationCatalog(onScreen, current, catalogRunning)) return
            val ids = notificationInterests(current)
            val pair = link()?.optString("linkId") ?: return
            val signature = notificationSignature(current, ids, pair)
            // Skip if a watch is already running. Also skip if nothing has changed (same
            // signature) in the last 30 s, unless force is set.
            if (notificationWatchJob?.isActive == true ||
                !force && signature == notificationWatchSignature &&
                SystemClock.elapsedRealtime() - lastNotificationWatchAt < 30_000L
            ) return
            // The retry gate can still hold back a signature that failed recently, even when force
            // is set.
            if (!notificationRetryGate.claim(signature, SystemClock.elapsedRealtime())) return
            // Every attempt gets a new generation, so a result that finishes after a newer attempt
            // has started is ignored.
            val generation = ++notificationWatchGeneration
            // Only a settled stream with a known epoch is kept as the fallback for a failed watch.
            val previousReady = notificationStream.takeUnless { it.pending || it.epoch == null }
            val versionAtStart = notificationSnapshotVersion
            notificationStream = notificationStream.begin(
                ids.toSet() + (previousReady?.threadIds ?: emptySet()), current.sharedConnectionEpoch
            )
            notificationWatchJob = scope.launch {
                try {
                    val result = rpc(
                        "notification/watch",
                        JSONObject().put("threadIds", JSONArray(ids)).put("autoDiscover", true)
                    )
                    // The snapshot is applied only if the link, the linked state and the project
                    // roots are unchanged since the start. A snapshot that the version gate
                    // rejects while the stream is still pending is thrown, so it goes through the
                    // failure path below.
                    synchronized(approvalStateLock) {
                        // A rejected snapshot while the stream is still pending is handled as a failed watch.
                        if (generation == notificationWatchGeneration &&
                            link()?.optString("linkId") == pair &&
                            state.value.linked &&
                            state.value.projectRoots == current.projectRoots &&
                            !applyNotificationSnapshot(result, signature) &&
                            notificationStream.pending
                        ) throw IOException("提醒快照已更新，正在重新获取")
                    }
                    postPendingNotifications()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine really stops and does not roll
                    // back as if the watch had failed.
                    throw e
                } catch (e: Exception) {
                    synchronized(approvalStateLock) {
                        // Roll back only if nothing has moved since the start. A snapshot pushed
                        // in the meantime changes notificationSnapshotVersion, and in that case
                        // the pushed state is kept.
                        if (generation == notificationWatchGeneration &&
                            notificationSnapshotVersion == versionAtStart &&
                            link()?.optString("linkId") == pair &&
                            state.value.linked &&
                            state.value.projectRoots == current.projectRoots &&
                            state.value.sharedConnectionEpoch == current.sharedConnectionEpoch
                        ) {
                            val (recovered, signals) = notificationStream.recoverAfterFailure(
                                previousReady, current.sharedConnectionEpoch
                            )
                            notificationStream = recovered
                            applyNotificationSignals(signals)
                            // An empty signature never matches a real one, so the next request is
                            // not held back by the 30 s window. Only the retry gate applies.
                            notificationWatchSignature = ""
                            lastNotificationWatchAt = SystemClock.elapsedRealtime()
                            notificationRetryGate.failed(signature, lastNotificationWatchAt)
                        }
                    }
                    postPendingNotifications()
                    // The wake-up lets the loop try again after the failure.
                    wake.trySend(Unit)
                }
            }
        }
    }

    private fun applyNotificationSnapshot(obj: JSONObject, signature: String): Boolean {
        val snapshot = NotificationSubscriptionSnapshot.parse(obj)
        // A snapshot from another connection epoch throws. On the watch path this lands in the
        // failure handling.
        if (state.value.sharedConnectionEpoch?.let { it != snapshot.epoch } == true) throw IllegalArgumentException("电脑提醒连接已重建")
        // A stale or out-of-order revision returns false before any state is touched.
        if (!notificationSnapshotVersion.permits(
            snapshot.scopeRevision, snapshot.revision, notificationStream.revision
        )) return false
        val (snapshotStream, signals) = notificationStream.snapshot(
            snapshot.threadIds, snapshot.epoch, snapshot.revision
        )
        val authorizedStaged = notificationDiscoveryBuffer.authorize(snapshot)
        // The attention ids before and after saving are compared. Any that disappeared have their
        // system notification cancelled.
        val previousAttention = synchronized(lock) { NotificationLedger.attentionIds(data) }
        save { next ->
            NotificationLedger.reconcileNoticeState(next, snapshot.value)
            for (notification in snapshot.completions) {
                val completion = JSONObject(notification.toString()).put("kind", "turn.completed")
                NotificationLedger.applyNotice(next, completion)
            }
            for (signal in signals) NotificationLedger.applyNotice(next, signal.value)
            // Staged signals at or below the snapshot revision are already covered by it, so they
            // are written straight into the ledger.
            for (signal in authorizedStaged.filter { it.revision <= snapshot.revision }) {
                NotificationLedger.applyNotice(next, signal.value)
            }
        }
        // The stream is replaced only after the save, so the newer staged signals below are
        // replayed on top of the snapshot stream.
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
        for (resolvedId in previousAttention - currentAttention) {
            cancelRemoteNotification(context, NotificationLedger.approvalId(resolvedId))
        }
        return true
    }

    private fun processNotificationSnapshot(payload: JSONObject) {
        val posted = synchronized(approvalStateLock) {
            val current = state.value
            if (!current.linked || !current.desktopOnline || !current.sharedSession
                || "notifications" !in current.capabilities
            ) return@synchronized false
            val linkId = link()?.optString("linkId") ?: return@synchronized false
            // Pushed snapshots are accepted only for the current, known connection epoch. Without
            // a known epoch nothing is applied.
            if (current.sharedConnectionEpoch == null
                || payload.optString("connectionEpoch") != current.sharedConnectionEpoch
            ) return@synchronized false
            applyNotificationSnapshot(payload, notificationSignature(current, notificationInterests(current), linkId))
            true
        }
        if (posted) postPendingNotifications()
    }

    private fun processNotification(payload: JSONObject) {
        val signal = NotificationSignal.parse(payload) ?: return
        synchronized(approvalStateLock) {
            val sharedConnectionEpoch = state.value.sharedConnectionEpoch
            if (sharedConnectionEpoch?.let { it != signal.epoch } == true) return
            // A signal for a thread that is neither watched nor awaited is staged, and a forced
            // watch is requested to pick it up. If staging does not take the signal, it goes
            // through the normal receive path.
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

    private fun applyNotificationSignals(signals: List<NotificationSignal>) {
        if (signals.isEmpty()) return
        // A resolved or answered attention also removes the matching system notification.
        save { next -> for (signal in signals) NotificationLedger.applyNotice(next, signal.value) }
        for (signal in signals.filter {
            it.value.optString("kind") in setOf("attention.resolved", "attention.answered")
        }) {
            val requestId = signal.value.optString("requestId")
            cancelRemoteNotification(context, NotificationLedger.approvalId(requestId))
        }
    }

    fun setBackground(enabled: Boolean) {
        // The setting is saved, then shown in the state, and only then is the loop started.
        save { it.put("backgroundEnabled", enabled) }
        mutableState.update { it.copy(backgroundEnabled = enabled) }
        start()
    }

    fun start() {
        // Nothing starts while the repository is disabled or disposed.
        if (!enabled || disposed) return
        loopOwner.start()
    }

}
