/*
 * Rejects the account session with the given code, then posts a non-blocking signal on the
 * repository's wake channel.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope

internal class OpenSocketAccountDisabled(
    private val repository: RemoteRepository,
    private val code: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        repository.account.rejectSession(code)
        repository.wake.trySend(Unit)
    }
}
