package cn.pridevik.astraremote

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteRepository(context: Context) {
    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope and every other job in
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A missing or unparsable stored string falls back to an empty object instead of failing
     * construction.
     */
    private val data: JSONObject = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY, null)
        ?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: JSONObject()
    /**
     * Guards reads of data; approvalStateLock instead serialises whole watch-event handling.
     */
    private val lock = Any()
    private val approvalStateLock = Any()

    private val _state = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = _state
    private val transportGeneration = AtomicLong()

    private fun reduceWatchEvent(current: RemoteState, event: WatchEvent): RemoteState {
        val watchedContent = WatchedContent(
            current.history,
            current.items,
            current.turnId,
            current.watch?.canControl ?: false,
            current.watch?.canonicalItemKeys ?: emptySet(),
            current.watch?.canonicalTurnIds ?: emptySet()
        )
        // Watch state is rebuilt from the current state, and a missing session means no control
        // and empty canonical sets.
        val reduced = WatchContent.reduce(watchedContent, event)
        val turn = event.params.optJSONObject("turn")
        var error = turn?.optJSONObject("error")?.optString("message")
        // A blank message counts as no error, so it cannot overwrite the existing one.
        if (error.isNullOrBlank()) error = null
        var runtime = event.params
        // Only these two methods carry runtime data; other events must not touch the model or
        // fast-mode selection.
        if (event.method !in setOf("thread/status/changed", "thread/runtime")) runtime = null
        val transitionState = current.copy(
            items = reduced.items,
            turnId = reduced.activeTurnId,
            hasActiveTurn = reduced.activeTurnId != null,
            error = error ?: if (event.method == "error") {
                event.params.optJSONObject("error")?.optString("message") ?: "桌面任务发生错误"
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

    /**
     * Without a watch session the epoch is null and the revision is -1.
     */
    private fun reconcileDesktopModelSelection(
        current: RemoteState,
        runtime: JSONObject
    ): RemoteState = reconcileDesktopModelSelection(
        current,
        runtime,
        current.watch?.connectionEpoch,
        current.watch?.revision ?: -1L
    )

    private fun reconcileDesktopModelSelection(
        current: RemoteState,
        runtime: JSONObject,
        connectionEpoch: String?,
        revision: Long
    ): RemoteState {
        // The model, effort and pending selection are settled first, so the fast-mode step sees
        // the updated model.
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

    private fun reconcileDesktopFastMode(
        current: RemoteState,
        runtime: JSONObject,
        connectionEpoch: String?,
        revision: Long
    ): RemoteState {
        val update = DesktopFastMode.parse(runtime, connectionEpoch, revision) ?: return current
        val mode = FastMode.accept(current.fastMode, update)
        val pending = current.pendingFastModeUpdate
        // Confirmed only when the accepted mode has this connection's epoch, this update's
        // revision and the same canonical values. This means the update was not rejected as stale.
        val confirmed = mode.connectionEpoch == connectionEpoch &&
            mode.revision == update.revision &&
            FastMode.sameCanonicalValues(mode, update)
        // A pending fast-mode request clears only if it belongs to the current thread, history
        // generation, connection and transport. The confirmed desktop value must also match the
        // request or override it.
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

    private fun processWatchEvent(payload: JSONObject) {
        val event = WatchEvent.parse(payload) ?: return
        var accepted = emptyList<WatchEvent>()
        // Holding this lock across the state update and its side effects keeps events applied and
        // acted on in arrival order.
        synchronized(approvalStateLock) {
            _state.update { current ->
                var updated = current
                // update may rerun this lambda under contention, so accepted is reset and only the
                // final attempt's events reach watchEffects.
                accepted = emptyList()
                val session = current.watch
                // Events are dropped unless the session still matches the selected thread and
                // history generation; that filters out stale sessions after a thread switch.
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
            // A completion the session did not accept is still recorded, but only if the ledger
            // saw that turn and it is not the turn on screen.
            if (accepted.isEmpty() && event.method == "turn/completed") {
                val threadId = event.params.optString("threadId")
                val turnId = event.params.optJSONObject("turn")?.optString("id")
                    ?: event.params.optString("turnId")
                val authorized = synchronized(lock) {
                    NotificationLedger.wasObserved(data, threadId, turnId)
                }
                if (
                    authorized &&
                    (_state.value.threadId != threadId || _state.value.turnId != turnId)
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

    private fun watchEffects(events: List<WatchEvent>) {
        events.forEach { event ->
            if (event.method == "turn/completed") {
                val threadId = event.params.optString("threadId")
                val turnId = event.params.optJSONObject("turn")?.optString("id")
                    ?: event.params.optString("turnId")
                val status = event.params.optJSONObject("turn")?.optString("status")
                    ?.takeIf(String::isNotBlank) ?: "completed"
                // The turn currently shown gets no completion notification.
                if (_state.value.threadId != threadId || _state.value.turnId != turnId) {
                    save { NotificationLedger.completion(it, threadId, turnId, status) }
                }
                // A head refresh runs in the background, and its failure is swallowed so it cannot
                // surface as an error.
                scope.launch { runCatching { refreshThreadHead() } }
            }
        }
        // Only turn and runtime changes re-observe the selected thread, while pending
        // notifications are posted after every batch, even an empty one.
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

    suspend fun refreshThreads() = loadThreads()

    suspend fun loadMoreThreads() = loadThreads(append = true)

    private suspend fun refreshThreadHead() = loadThreads(headOnly = true)

    fun ensureThreadCatalog() {
        scope.launch {
            try {
                loadThreads(onlyIfEmpty = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportError(e.message ?: "无法读取项目列表")
            }
        }
    }

    fun requestThreadCatalog(append: Boolean = false) {
        scope.launch {
            try {
                loadThreads(append = append)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels; only other failures are
                // reported.
                throw e
            } catch (e: Exception) {
                reportError(e.message ?: "无法读取项目列表")
            }
        }
    }
}
