/*
 * Runs a prepared watch recovery in the background: unwatches the replaced subscription,
 * rewatches, and reports failures other than cancellation as the state error.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException

internal suspend fun RemoteRepository.runWatchRecovery(recovery: Pair<WatchSession, String?>) {
    try {
        recovery.second?.let { unwatchLater(it) }
        performWatch(recovery.first, null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        reportError(error.message ?: "无法恢复共享会话")
    }
}
