package cn.pridevik.astraremote

import android.content.Context
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteRepository(private val appContext: Context) {
    /**
     * SupervisorJob keeps one failed launched task, such as an unwatch, from cancelling the
     * others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = appContext.getSharedPreferences("relay_remote", Context.MODE_PRIVATE)
    internal val approvalStateLock = Any()
    private val watchRetryGate = NotificationRetryGate(
        NOTIFICATION_RETRY_INITIAL_MILLIS,
        WATCH_RETRY_MAX_MILLIS,
        MAX_NOTIFICATION_RETRY_KEYS,
    )
    private val retiredWatchSubscriptions = LinkedHashSet<String>()
    internal val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState
    internal val relayRateLimit = RelayRequestBudget()
    internal val transportGeneration = AtomicLong()
    private var suppressTransportError = false

    suspend fun openThread(id: String, expectedNewDraft: NewConversationDraft? = null) {
        var request: HistoryTicket? = null
        var watchRequest: WatchSession? = null
        var oldSubscription: String? = null
        synchronized(approvalStateLock) {
            while (true) {
                val beforeSelection = mutableState.value
                // When a draft is given and is no longer the selection, nothing is switched and
                // watchRequest stays null, so the function returns without saving or watching.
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
                val nextWatch = WatchSession(id, UUID.randomUUID().toString(), history.generation)
                val selectedTitle = beforeSelection.threads.firstOrNull { it.id == id }?.title ?: "会话"
                val selectedCwd = beforeSelection.threads.firstOrNull { it.id == id }?.cwd.orEmpty()
                val next = ContinueActionPolicy.selection(
                    beforeSelection,
                    beforeSelection.copy(
                        pendingNewCwd = null,
                        pendingNewModel = null,
                        pendingNewEffort = null,
                        threadId = id,
                        selectedThreadTitle = selectedTitle,
                        selectedThreadCwd = selectedCwd,
                        messages = emptyList(),
                        threadLiveError = null,
                        threadLoading = false,
                        threadError = null,
                        history = history,
                        watch = nextWatch,
                        pendingApproval = null,
                        desktopFastMode = DesktopFastMode(),
                        fastModeError = null,
                    ),
                )
                // A failed compareAndSet means the state moved since it was read; the loop retries
                // with the new snapshot instead of overwriting that change.
                if (mutableState.compareAndSet(beforeSelection, next)) {
                    watchRequest = nextWatch
                    break
                }
            }
        }
        // Everything below runs outside the lock, because it saves preferences and suspends on
        // network calls.
        val requestedWatch = watchRequest ?: return
        rebindDeferredStartupCatalog()
        save { it.put("lastThreadId", requestedWatch.threadId) }
        // The previous subscription is retired before the new watch starts, and the unwatch call
        // runs asynchronously so it does not hold up the switch.
        oldSubscription?.let { unwatchLater(it) }
        performWatch(requestedWatch, request)
        save { NotificationThreads.remember(it, requestedWatch.threadId) }
        requestNotificationRecovery()
    }

    internal fun unwatchLater(subscriptionId: String) {
        synchronized(approvalStateLock) {
            // A subscription that is already retired is not unwatched a second time.
            if (!retiredWatchSubscriptions.add(subscriptionId)) {
                return
            }
            // Oldest entries are dropped first, keeping the set at MAX_RETIRED_WATCH_SUBSCRIPTIONS
            // at most, so a repeat for an evicted id would send another unwatch.
            while (retiredWatchSubscriptions.size > MAX_RETIRED_WATCH_SUBSCRIPTIONS) {
                retiredWatchSubscriptions.remove(retiredWatchSubscriptions.first())
            }
        }
        scope.launch {
            // Unwatch failures are ignored; a stale subscription does not block anything here.
            runCatching {
                rpc("thread/unwatch", JSONObject().put("subscriptionId", subscriptionId))
            }
        }
    }

    suspend fun refreshSharedThread() {
        recoverWatch()
    }

    /**
     * Automatic recovery passes through the rate limit and retry gate; the manual path in
     * recoverWatch skips both.
     */
    private fun requestWatchRecovery() {
        val request = prepareWatchRecovery(automatic = true) ?: return
        scope.launch { runWatchRecovery(request) }
    }

    private suspend fun recoverWatch() {
        val request = prepareWatchRecovery() ?: return
        request.second?.let(::unwatchLater)
        performWatch(request.first, null)
    }

    /**
     * Returns the new watch paired with the subscription it replaces, or null when the thread is
     * not linked, the desktop is offline or the session is not shared.
     */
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
            // A watch already in flight is left alone, so only one recovery request is outstanding
            // at a time.
            if (current.watch?.pending == true) {
                return null
            }
            // Captured before the retry gate so a new transport, link, epoch, project set, thread
            // or history generation forms a new key, which the gate treats separately from earlier
            // failures.
            val transport = transportGeneration.get()
            val linkIdentity = link()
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
            // State is re-read on every pass because compareAndSet fails whenever another writer
            // changed it; the preconditions are checked again against the fresh snapshot before a
            // new watch is installed.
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
                // Canonical item keys and turn ids carry over from the previous watch, so items
                // already seen on this thread stay recognised after the watch is re-created.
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
        }

}

internal const val WATCH_RETRY_MAX_MILLIS = 60000L

internal const val MAX_RETIRED_WATCH_SUBSCRIPTIONS = 128
