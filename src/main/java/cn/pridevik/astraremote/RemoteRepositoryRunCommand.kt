/*
 * Runs one runCommand block and reports failures as the state error, then releases its gate ticket
 * and recomputes commandBusy only when that release succeeds.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun RemoteRepository.runCommandBlock(block: suspend () -> Unit, ticket: Long) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        reportError(error.message ?: "操作失败，草稿已保留")
    } finally {
        if (commandGate.release(ticket)) {
            mutableState.update { it.copy(commandBusy = commandGate.busy()) }
        }
    }
}
