/*
 * Resets the repository's host connection whenever the account is signed out or its revision
 * differs from the last one seen. It bumps the transport generation, cancels pending work and
 * calls, clears cached status, and marks the UI disconnected. It then signals the wake channel.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 云账户登出或切换时重置主机连接与界面状态。
 */
internal class CloudAccountStateCollector(
    private val repository: RemoteRepository,
    private var revision: Long,
) : FlowCollector<CloudAccountState> {
    override suspend fun emit(value: CloudAccountState) {
        if (repository.disposed) return
        // The stored revision starts from the constructor, so a signed-in account with a new
        // revision also triggers one full reset.
        if (!value.authenticated || revision != value.revision) {
            synchronized(repository.lock) {
                // Bumping the generation under the lock makes responses tagged with the old
                // generation fail the check in parseRelayResponse.
                val nextGeneration = repository.transportGeneration.incrementAndGet()
                repository.payloadReassembler.reset(nextGeneration)
            }
            repository.cancelStartupCatalog()
            repository.resetNotificationWatch()
            repository.threadCatalogCache.clear()
            repository.gatewayStatusJob?.cancel()
            repository.gatewayStatusJob = null
            repository.lastGatewayStatusAt = 0L
            repository.lastSuccessfulPollAt = 0L
            repository.lastGatewayStatusRequestAt = -GATEWAY_STATUS_MIN_MS
            repository.activePollCall?.cancel()
            repository.closeTransport()
            repository.calls.values.forEach { it.cancel(CancellationException("云账户登录已改变")) }
            repository.calls.clear()
            repository.mutableState.update {
                it.copy(
                    connected = false,
                    statusText = if (value.authenticated) "正在连接主机…" else "请登录云账户",
                    error = null,
                    cloudLoginRequired = !value.authenticated,
                    fastMode = DesktopFastMode(),
                )
            }
        }
        // The revision is recorded even when nothing was reset, so later emissions compare against
        // the newest value.
        revision = value.revision
        repository.wake.trySend(Unit)
    }
}
