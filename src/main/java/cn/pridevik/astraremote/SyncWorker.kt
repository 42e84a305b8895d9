package cn.pridevik.astraremote

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The periodic catch-up for hosts with background sync: each one polls, refreshes its status and
 * posts what is pending. A host that could not sync asks for a retry.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val manager = hostManager(applicationContext)
        val hosts = manager.state.value.hosts.filter { it.enabled && it.linked && it.backgroundEnabled }
        val synced = hosts.mapNotNull { manager.activeRepository(it.id) }.map { it.syncForWorkerOrFalse() }
        return if (synced.all { it }) Result.success() else Result.retry()
    }
}
