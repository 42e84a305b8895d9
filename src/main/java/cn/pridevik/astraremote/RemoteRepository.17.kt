package cn.pridevik.astraremote

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RemoteRepository {

    @Volatile
    private var disposed = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val approvalStateLock = Any()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState.asStateFlow()
    @Volatile
    private var activeHost = false
    private val transportGeneration = AtomicLong()
    private val fastModeRevision = AtomicLong()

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
                // The revision may be at most one past the snapshot, allowing for this call's own
                // increment; any further increment means a newer request that owns the error
                // display.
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

    /**
     * Marks a fast-mode change as pending under approvalStateLock, sends the RPC outside the lock,
     * then reconciles under the lock again. Returns early when the requested value already holds,
     * so no pending entry is left behind.
     */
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
            if (current.fastMode.enabled == enabled) return
            // The incremented revision identifies this request; later steps clear or keep the
            // pending entry only while its requestRevision still matches.
            PendingFastModeUpdate(
                requestRevision = fastModeRevision.incrementAndGet(),
                threadId = threadId,
                historyGeneration = current.historyGeneration,
                transportGeneration = transportGeneration.get(),
                connectionEpoch = connectionEpoch,
                targetEnabled = enabled,
                baselineSettingsRevision = current.fastMode.revision
            ).also { update ->
                mutableState.update {
                    it.copy(pendingFastModeUpdate = update)
                }
            }
        }
        try {
            val response = rpc("thread/settings/update", update.params())

            // The reply counts as confirmed only if it echoes the same thread and connection epoch
            // and its revision is not older than the baseline seen when the request began.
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
                // update may retry its lambda, so the lambda only returns a state; wake and
                // recovery run after the lock is released.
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
                        epoch = update.connectionEpoch,
                        revision = response.getLong("revision")
                    )
                    val desktopConfirmedProvider = next.pendingFastModeUpdate
                        ?.takeIf { it.requestRevision == update.requestRevision }
                        ?.copy(statusMessage = null, desktopRevision = response.getLong("revision"))
                    // The desktop accepted the request, but the reconciled fastMode does not show
                    // the override yet, so the pending entry stays, with the desktop revision
                    // recorded, until the watch catches up.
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
            // Only rejections known to come before the change was applied clear the pending entry;
            // every other failure may have taken effect on the desktop.
            val definitiveRejection = (error is RelayApiException && MessageDelivery
                .rejectedBeforeInsertion(error.status, error.code)) ||
                (error is DesktopRpcException && error.code in FastMode.DEFINITE_REJECTIONS)
            if (!definitiveRejection) {
                var needsWatchRecovery = false
                synchronized(approvalStateLock) {
                    mutableState.update { current ->
                        needsWatchRecovery = false
                        val pending = current.pendingFastModeUpdate
                        // Leave state alone if a newer request replaced this one, the thread,
                        // history or transport moved on, the shared epoch differs, or the change
                        // is already confirmed.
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
                                statusMessage = "倍速设置可能已生效，正在同步确认"
                            )
                        )
                    }
                }
                if (needsWatchRecovery) {
                    wake.trySend(Unit)
                    requestWatchRecovery()
                }
                // Cancellation is rethrown only after the uncertain state is recorded, so the
                // pending entry still drives recovery.
                if (error is CancellationException) throw error
                // Signals requestFastMode to stay silent, since the outcome is not known to have
                // failed.
                if (needsWatchRecovery) throw FastModeUncertainException()
                return
            }
            synchronized(approvalStateLock) {
                mutableState.update { current ->
                    val pending = current.pendingFastModeUpdate
                    // Clear only our own pending entry; a newer request may already own the slot.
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

}
