package cn.pridevik.astraremote

import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteRepository(
    private val state: StateFlow<RemoteState>,
    private val scope: CoroutineScope,
    private val relayRateLimit: RelayRequestBudget
) {
    @Volatile
    private var disposed = false
    @Volatile
    private var enabled = false
    private var gatewayStatusJob: Job? = null
    private var automaticCatalogJob: Job? = null
    private var automaticCatalogScope: StartupSyncScope? = null
    private var deferredStartupCatalog: StartupSyncScope? = null
    @Volatile
    private var lastGatewayStatusAt = 0L
    private var lastGatewayStatusRequestAt = 0L
    private val transportGeneration = AtomicLong()
    private val gatewayStatusGeneration = AtomicLong()
    private val approvalStateLock = Any()

    private fun launchAutomaticCatalogRefresh(owner: StartupSyncScope) {
        // Skips a relaunch while a refresh for the same owner is still active; any other owner
        // cancels and replaces it.
        if (automaticCatalogScope == owner && automaticCatalogJob?.isActive == true) return
        automaticCatalogJob?.cancel()
        // Started lazily so the scope and job fields are assigned before the body runs; an eager
        // start could reach the finally before automaticCatalogJob points at this job.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                coroutineScope { runAutomaticCatalogRefresh(owner) }
            } finally {
                // Only the job that is still registered clears the slot.
                synchronized(approvalStateLock) {
                    // Identity check against the coroutine's own Job: a replacement launched after
                    // cancel() has already taken the slot, so the cancelled job's finally must not
                    // clear it or trigger recovery.
                    if (automaticCatalogJob === coroutineContext[Job]) {
                        automaticCatalogJob = null
                        automaticCatalogScope = null
                        requestNotificationRecovery()
                    }
                }
            }
        }
        automaticCatalogScope = owner
        automaticCatalogJob = job
        job.start()
    }

    private suspend fun automaticCatalogRead(
        owner: StartupSyncScope,
        read: suspend () -> Unit
    ) {
        // Drops the read when the startup owner has changed since the refresh began, so stale work
        // never runs for a different watch.
        synchronized(approvalStateLock) { if (startupSyncScope(state.value) != owner) return }
        try {
            read()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    // Releases a deferred startup catalog once the selected watch no longer needs priority.
    private fun releaseStartupAuxiliaryReads() {
        synchronized(approvalStateLock) {
            if (disposed || !enabled) return
            val current = state.value
            val owner = startupSyncScope(current)
            val deferred = deferredStartupCatalog
            val focused = prioritizeSelectedWatch(isOnScreen, current)
            // Clears the deferral when the owner changed or the selected watch lost focus, even if
            // the catalog is not then released.
            if (deferred != null && (deferred != owner || !focused)) {
                deferredStartupCatalog = null
                if (mayReleaseStartupCatalog(deferred, owner, focused)) {
                    // checkNotNull throws if owner is null, so mayReleaseStartupCatalog must only
                    // allow release when an owner exists.
                    launchAutomaticCatalogRefresh(checkNotNull(owner))
                }
            }
            requestNotificationRecovery()
        }
    }

    // Restarts the startup catalog when one is deferred or still running.
    private fun rebindDeferredStartupCatalog() {
        synchronized(approvalStateLock) {
            // With nothing deferred, only an active running catalog is restarted; otherwise
            // nothing happens.
            if (deferredStartupCatalog == null && automaticCatalogJob?.isActive == true) {
                cancelStartupCatalog()
                requestAutomaticCatalogRefresh()
                return
            }
            deferredStartupCatalog ?: return
            cancelStartupCatalog()
            requestAutomaticCatalogRefresh()
        }
    }

    // Asks the gateway for its status unless the relay budget or the refresh policy holds it back.
    private fun requestGatewayStatus(force: Boolean = false) {
        synchronized(approvalStateLock) {
            if (!state.value.linked) return
            if (relayRateLimit.remainingMillis("POST", "/api/v1/messages") > 0L) return
            val currentLink = link() ?: return
            val currentId = currentLink.optString("linkId")
            val generation = transportGeneration.get()
            val now = SystemClock.elapsedRealtime()
            val activeProbe = gatewayStatusJob?.isActive == true
            if (!needsGatewayStatusRequest(
                    force, activeProbe, lastGatewayStatusAt != 0L,
                    now - lastGatewayStatusAt, now - lastGatewayStatusRequestAt
                )
            ) return
            // Captured before launching so a bump during the RPC makes the reply be discarded.
            val statusGeneration = gatewayStatusGeneration.get()
            // Stamped at request time, not reply time, so the next call's throttle sees this
            // attempt even if it fails.
            lastGatewayStatusRequestAt = now
            gatewayStatusJob = scope.launch {
                try {
                    val status = rpc("remote/status")
                    synchronized(approvalStateLock) {
                        if (!state.value.linked) return@synchronized
                        val latestLink = link() ?: return@synchronized
                        // A reply for a link that was replaced during the RPC is ignored.
                        if (latestLink.optString("linkId") != currentId) return@synchronized
                        if (gatewayStatusGeneration.get() != statusGeneration) return@synchronized
                        process(
                            JSONObject(status.toString()).put("type", "status"),
                            generation, currentId,
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
        }
    }
}
