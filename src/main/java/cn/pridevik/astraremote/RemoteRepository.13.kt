package cn.pridevik.astraremote

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class RemoteRepository(internal val context: Context) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val data = ApprovalPersistence.load(context)
    internal val lock = Any()
    internal val approvalStateLock = Any()
    private val messageImages = LinkedHashMap<String, ComposerImage>()
    internal val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()

    private val unlistedCreatedThreadIds = LinkedHashMap<String, Long>()
    private val gatewayStatusGeneration = AtomicLong()
    internal val mutableState: MutableStateFlow<RemoteState> = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState.asStateFlow()

    private var lastDesktopActivity = 0L
    @Volatile internal var lastGatewayStatusAt = 0L
    @Volatile private var notificationThread: String? = null

    @Volatile internal var enabled = false
    internal val transportGeneration = AtomicLong()
    @Volatile internal var disposed = false

    // Applies one desktop message, ignoring messages from a stale transport or link.
    @Throws(JSONException::class)
    private fun process(payload: JSONObject, expectedGeneration: Long, expectedLinkId: String) {
        // The guard and the whole dispatch run under approvalStateLock, so a message from an older
        // transport generation or from another linkId is dropped rather than applied over newer
        // state.
        synchronized(approvalStateLock) {
            if (
                disposed ||
                !enabled ||
                transportGeneration.get() != expectedGeneration ||
                link()?.optString("linkId") != expectedLinkId
            ) return
            lastDesktopActivity = System.currentTimeMillis()
            when (payload.optString("type")) {
                "status" -> {
                    val wasOnline = state.value.desktopOnline
                    val incoming = GatewayStatus.parse(payload)
                    val beforeStatus = state.value
                    // This snapshot is taken before the update below and is the baseline for both
                    // normalizeGatewayStatus and shouldRewatch. Reading state after the update
                    // would compare the status with itself.
                    val currentStatus = GatewayStatus(
                        beforeStatus.desktopOnline,
                        beforeStatus.sharedSession,
                        beforeStatus.paused,
                        beforeStatus.gatewayCanControl,
                        beforeStatus.capabilities,
                        beforeStatus.sharedConnectionEpoch,
                        beforeStatus.gatewayNeedsReconnect
                    )
                    // A missing projectRoots array gives null, which means keep the current roots.
                    // Only a present array can count as a change.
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
                    // Roots count as changed only when the array is present and differs. For
                    // example, ["a"] against ["a"] is unchanged, and no array is also unchanged.
                    val rootsChanged = incomingProjectRoots != null && incomingProjectRoots != beforeStatus.projectRoots
                    if (permissionNoticeChanged || rootsChanged) {
                        // Watch metadata is cleared only for a roots change. A permission notice
                        // change alone keeps it.
                        resetNotificationWatch(clearMetadata = rootsChanged)
                    }
                    if (permissionNoticeChanged || rootsChanged || !status.desktopOnline) {
                        cancelStartupCatalog()
                    }
                    if (rootsChanged || !status.desktopOnline) {
                        // messageImages is guarded by its own monitor, separate from the state
                        // locks.
                        synchronized(messageImages) { messageImages.clear() }
                    }
                    // update may run this lambda more than once, so the roots comparison is made
                    // against current inside it, not against beforeStatus.
                    mutableState.update { current ->
                        val projectRoots = incomingProjectRoots ?: current.projectRoots
                        current.copy(
                            desktopOnline = status.desktopOnline,
                            status = if (status.desktopOnline) {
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
                                // Only a version made of three dot-separated numbers replaces the
                                // stored one. "1.2.3" is taken, while "1.2", "v1.2.3" or an empty
                                // string keep the previous value.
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
                    // elapsedRealtime is monotonic, so later age checks on this timestamp are not
                    // affected by wall-clock changes.
                    lastGatewayStatusAt = SystemClock.elapsedRealtime()
                    gatewayStatusGeneration.incrementAndGet()
                    if (status.desktopOnline && status.sharedSession) {
                        if (permissionNoticeChanged || state.value.watch?.ready != true) {
                            requestWatchRecovery()
                        }
                    }
                    // This uses the raw desktopOnline flag from the payload, not the normalized
                    // status, so a refresh is requested only when the desktop itself reports
                    // online.
                    if ((!wasOnline || permissionNoticeChanged || rootsChanged) && payload.optBoolean("desktopOnline")) {
                        requestAutomaticCatalogRefresh()
                    }
                    releaseStartupAuxiliaryReads()
                    if (status.desktopOnline && status.sharedSession) {
                        // The pending thread is cleared before launching, so one status message
                        // opens it at most once.
                        notificationThread?.let { id ->
                            notificationThread = null
                            scope.launch {
                                runCatching {
                                    // If that thread is already the current one, only its watch is
                                    // recovered instead of reopening it.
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
                    // get and getString throw JSONException when id or method is missing, so a
                    // malformed approval leaves the method before anything is saved or shown.
                    val approval = Approval(payload.get("id"), payload.getString("method"), payload.optJSONObject("params") ?: JSONObject())
                    // This nested lock is the same approvalStateLock already held, which is
                    // reentrant. The persisted data is read separately under lock.
                    synchronized(approvalStateLock) {
                        save { ApprovalPersistence.add(it, payload) }
                        // The answered and responding ids are read after the save, so they include
                        // the approval that was just added.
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
                        // A replayed approval that is already answered still appears in the list
                        // but raises no new notification.
                        if (approval.id.toString() !in resolved) {
                            // Only approvals that were not answered yet get a notification.
                            save { NotificationLedger.approval(it, approval) }
                        }
                    }
                }
                "approval.answered" -> {
                    val id = payload.optString("id")
                    synchronized(approvalStateLock) {
                        save {
                            ApprovalPersistence.markAnswered(it, id)
                            NotificationLedger.resolveAttention(it, id)
                        }
                        // The system notification is cancelled only after the ledger has recorded
                        // the attention as resolved.
                        cancelRemoteNotification(context, NotificationLedger.approvalId(id))
                        mutableState.update { current ->
                            current.copy(
                                respondingApprovalIds = current.respondingApprovalIds + id
                            )
                        }
                    }
                }
                "approval.resolved" -> {
                    // Unlike an answered approval, a resolved approval is removed from storage,
                    // from the list and from the responding set.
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
                    val id = payload.optString("id")
                    synchronized(approvalStateLock) {
                        // Attention is checked before the approval is removed. When attention is
                        // pending, the ledger entry and the notification are kept, and the current
                        // error is left unchanged.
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
                                error = if (hasPendingAttention || current.error == "回答可能已提交，请同步查看电脑结果" || payload.optString("reason").contains("stopped watching")) current.error else "此审批请求已失效，请重新打开会话查看当前状态。",
                                respondingApprovalIds = current.respondingApprovalIds - id
                            )
                        }
                    }
                }
                "rpc.error" -> {
                    // Both a missing error object and a missing message fall back to the same
                    // generic text.
                    val failureMessage = payload.optJSONObject("error")?.optString("message", "桌面操作失败")
                        ?: "桌面操作失败"
                    val id = payload.optString("id")
                    val code = payload.optJSONObject("error")?.optString("code").orEmpty()
                    val call = calls[id]
                    // A waiting call takes the failure. Otherwise an error is shown only for an
                    // uncertain question reply that was recorded as submitted, or for an id still
                    // marked as responding.
                    if (call != null) {
                        call.completeExceptionally(DesktopRpcException(failureMessage, code))
                    } else if (
                        code == "ASYNC_QUESTION_REPLY_UNCERTAIN" &&
                        synchronized(lock) { ApprovalPersistence.wasQuestionSubmitted(data, id) }
                    ) {
                        reportError("回答可能已提交，请同步查看电脑结果")
                    } else if (id in state.value.respondingApprovalIds) {
                        reportError(failureMessage)
                    }
                    // The ledger records the response error even when a call consumed it.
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

}
