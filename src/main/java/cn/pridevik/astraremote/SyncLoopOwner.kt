package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

/**
 * Keeps one poll loop per host while anything needs it: the screen, the background sync service,
 * or a running WorkManager sync. [start] launches the loop, [stop] drops its transport when the
 * last owner leaves, and [onEnable] wakes the loop when an owner arrives.
 */
internal class SyncLoopOwner(
    private val scope: CoroutineScope,
    private val start: () -> Job,
    private val stop: () -> Unit,
    private val onEnable: () -> Unit,
) {
    private var job: Job? = null
    private var service = false
    private var workers = 0

    @Volatile
    var isVisible = false
        private set

    val isLoopActive: Boolean
        get() = job?.isActive == true

    private val owned: Boolean
        get() = isVisible || service || workers > 0

    /** Returns true when this call newly brings the loop to the foreground. */
    @Synchronized
    fun setVisible(visible: Boolean): Boolean {
        val scheduled = visible && !isVisible
        isVisible = visible
        update()
        return scheduled
    }

    @Synchronized
    fun setService(active: Boolean) {
        service = active
        update()
    }

    @Synchronized
    fun beginWorker() {
        workers++
        update()
    }

    @Synchronized
    fun endWorker() {
        workers = maxOf(0, workers - 1)
        update()
    }

    /** Starts the loop (if it is not running) and wakes it, whoever owns it. */
    @Synchronized
    fun start() {
        ensureLoop()
        onEnable()
    }

    /** Restarts a loop that has died while an owner still needs it. */
    @Synchronized
    fun ensureOwnedLoop() {
        if (owned) ensureLoop()
    }

    private fun update() {
        if (owned) {
            ensureLoop()
            onEnable()
        } else {
            stop()
        }
    }

    private fun ensureLoop() {
        if (job?.isActive != true && scope.isActive) job = start.invoke()
    }
}
