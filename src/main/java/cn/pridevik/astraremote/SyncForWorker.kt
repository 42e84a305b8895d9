package cn.pridevik.astraremote

import java.util.concurrent.CancellationException

// A failed sync counts as unsuccessful; cancellation still propagates.
internal suspend fun RemoteRepository.syncForWorkerOrFalse(): Boolean =
    try {
        this.syncForWorker()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
