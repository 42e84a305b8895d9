package cn.pridevik.astraremote

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class RemoteRepository(context: Context) {
    internal val context: Context = context.applicationContext
    internal val transportGeneration = AtomicLong()
    internal val lock = Any()
    internal val approvalStateLock = Any()

    internal val mutableState = MutableStateFlow(RemoteState())
    private val state: StateFlow<RemoteState> = mutableState.asStateFlow()
    private lateinit var data: JSONObject

    /**
     * Subscribes to the thread of [request] and applies the returned snapshot to the state.
     * When [initial] is set, the snapshot's first page completes that history request.
     */
    internal suspend fun performWatch(request: WatchSession, initial: HistoryTicket?) {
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
            // An approval snapshot is only used when it belongs to the same connection epoch and
            // revision as the watch result, and every answered id must also appear among the
            // snapshot ids.
            require(
                approvalSnapshot == null || (
                    approvalSnapshot.getString("connectionEpoch") == epoch &&
                        approvalSnapshot.getLong("revision") == revision &&
                        snapshotIds.containsAll(answeredIds)
                    )
            ) { "电脑返回了不一致的审批状态快照" }

            var accepted: List<WatchEvent> = emptyList()
            var applied = false
            // Captured before the update so that approvals removed by this snapshot can be
            // detected afterwards.
            val previousIds = state.value.approvals.map { it.id.toString() }.toSet()
            synchronized(approvalStateLock) {
                // The update lambda may run more than once under contention, so accepted and
                // applied are reset on every attempt and only the last successful run's values
                // count.
                mutableState.update { current ->
                    accepted = emptyList()
                    applied = false
                    val watch = current.watch
                    // A snapshot for a watch that is gone or no longer accepted leaves the state
                    // untouched and applied stays false, so no side effects follow.
                    if (watch == null || !current.acceptsWatchSnapshot(request)) return@update current
                    // Throwing inside the update aborts it and falls through to the catch block,
                    // which marks this watch failed when it is still current.
                    require(current.sharedConnectionEpoch == null || current.sharedConnectionEpoch == epoch) {
                        "电脑连接已重建，请重新打开会话"
                    }
                    val transition = watch.snapshot(
                        epoch,
                        revision,
                        result.optBoolean("canControl", false) && thread.optBoolean("canAcceptDirectInput", false)
                    )
                    // With an initial ticket the page completes that history request; otherwise it
                    // is merged into the existing history.
                    var history = if (initial != null) {
                        current.history.complete(initial, page)
                    } else {
                        current.history.reconcileWatch(page)
                    }
                    // Live turns are reconciled after the page so that in-progress turns override
                    // what the page reported for the same turn ids.
                    if (live.turnIds.isNotEmpty()) history = history.reconcileWatch(live)
                    history = history.recordActiveTurn(activeTurnId)
                    val items = page.items + live.items
                    // The title falls back to the first 50 characters of the preview, then to a
                    // fixed label when both are blank.
                    val title = thread.optString("name").ifBlank {
                        thread.optString("preview").take(50).ifBlank { "会话" }
                    }
                    val session = transition.session.copy(
                        canonicalItemKeys = transition.session.canonicalItemKeys + items.map { it.stableKey },
                        canonicalTurnIds = transition.session.canonicalTurnIds + page.turnIds + live.turnIds
                    )
                    var next = current.copy(
                        title = title,
                        cwd = thread.optString("cwd"),
                        items = TurnItemHistory.order(
                            CanonicalItems.snapshot(items, current.items, history.turnIds, history.turnStatuses),
                            history.itemWindows
                        ),
                        activeTurnId = activeTurnId,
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
                            approvalNotice = "请更新电脑共享网关；审批状态快照尚未就绪，现有请求已保留。",
                            watch = next.watch?.copy(approvalSnapshotReady = false),
                            approvalsReady = false
                        )
                    } else {
                        // Persistence is reconciled first, then the approval list is rebuilt from
                        // the stored data, so the state reflects what was saved rather than the
                        // raw snapshot.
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
                // Side effects run only when the snapshot was applied, and outside the update
                // lambda so a retried update cannot repeat them.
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
            var failed = false
            // The failure is recorded only if this request still owns the watch and the history
            // generation has not moved on.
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
            // If this subscription no longer owns the watch, whether through replacement or
            // failure, it is unsubscribed so the gateway stops sending events for it.
            if (state.value.watch?.subscriptionId != request.subscriptionId) {
                unwatchLater(request.subscriptionId)
            }
            // A pending refresh for the initial history request is scheduled whether the watch
            // succeeded or failed.
            if (initial != null) {
                schedulePendingHistoryRefresh(initial)
            }
            releaseStartupAuxiliaryReads()
        }
    }
}
