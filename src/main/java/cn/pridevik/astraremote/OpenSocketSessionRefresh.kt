/*
 * Tries to get a fresh access token for the credential and ignores any failure.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class OpenSocketSessionRefresh(
    private val repository: RemoteRepository,
    private val generation: Long,
    private val credential: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { repository.account.accessToken(credential) }
        // The socket timing is reset and a wake is sent only while the transport generation still
        // matches the one this refresh was created for.
        if (repository.transportGeneration.get() == generation) {
            repository.lastSocketAttempt = 0L
            repository.wake.trySend(Unit)
        }
    }
}
