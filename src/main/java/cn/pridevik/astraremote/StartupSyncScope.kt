package cn.pridevik.astraremote

/**
 * Identity of one startup catalog run: the run is stale as soon as any part changes.
 */
internal data class StartupSyncScope(
    val linkId: String,
    val transportGeneration: Long,
    val threadId: String?,
    val historyGeneration: Long,
    val sharedConnectionEpoch: String?,
    val projectRoots: List<String>,
)

/** Spacing between two gateway status requests. */
internal const val GATEWAY_STATUS_MIN_MS = 15_000L

/** A gateway status older than this is asked for again, well inside the 90 s offline limit. */
private const val GATEWAY_STATUS_STALE_MS = 60_000L

/** A selected thread whose watch is still pending goes first while the app is on screen. */
internal fun prioritizeSelectedWatch(threadListOnScreen: Boolean, state: RemoteState): Boolean =
    threadListOnScreen && state.threadId != null && state.watch?.pending == true

/** On screen with no thread selected, the running catalog read for a new conversation goes first. */
internal fun prioritizeNewConversationCatalog(onScreen: Boolean, state: RemoteState, catalogRunning: Boolean): Boolean =
    onScreen && catalogRunning && state.threadId == null

/** A deferred catalog is released only for the current owner once the selected watch no longer needs priority. */
internal fun mayReleaseStartupCatalog(deferred: StartupSyncScope, owner: StartupSyncScope?, focused: Boolean): Boolean =
    owner != null && deferred == owner && !focused

internal fun needsGatewayStatusRequest(
    force: Boolean,
    activeProbe: Boolean,
    hasStatus: Boolean,
    sinceStatusMillis: Long,
    sinceRequestMillis: Long,
): Boolean = !activeProbe && sinceRequestMillis >= GATEWAY_STATUS_MIN_MS &&
    (force || !hasStatus || sinceStatusMillis >= GATEWAY_STATUS_STALE_MS)

/**
 * A selected thread on a linked, online, shared desktop needs its watch repaired when the watch is
 * neither ready nor being set up, or when polling has been silent for longer than 90 s.
 */
internal fun needsForegroundWatchRecovery(state: RemoteState, sinceSuccessfulPollMillis: Long): Boolean =
    state.threadId != null && state.linked && state.desktopOnline && state.sharedSession &&
        (state.watch.let { it == null || !it.ready && !it.pending } || sinceSuccessfulPollMillis > 90_000L)
