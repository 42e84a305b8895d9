/*
 * Contract for an account exposing its state flow and suspending token, session and device calls.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.flow.StateFlow

interface RelayAccount {
    val state: StateFlow<CloudAccountState>

    suspend fun accessToken(rejectedToken: String? = null): String

    suspend fun rejectSession(code: String)

    suspend fun claimDevice(deviceToken: String)
}
