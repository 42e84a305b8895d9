/*
 * Runs one runAction block and reports failures other than cancellation as the state error, then
 * decrements actionCount and keeps busy only while other actions remain.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun RemoteRepository.runActionBlock(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        reportError(error.message ?: "操作失败")
    } finally {
        actionCount.decrementAndGet()
        mutableState.update { it.copy(busy = actionCount.get() > 0) }
    }
}
