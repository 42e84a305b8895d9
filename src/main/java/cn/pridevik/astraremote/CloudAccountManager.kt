/*
 * Exposes a cloud account whose session state and operations all live in a
 * CloudSessionCoordinator, wired here to a namespaced SecureStore for persistence and a
 * CloudAccountTransport for network exchanges. The RelayAccount overrides delegate straight to the
 * coordinator. The internal account calls wrap the coordinator in withContext(Dispatchers.IO) so
 * UI code can await them from any thread.
 */
package cn.pridevik.astraremote

import android.content.Context
import android.os.Build

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class CloudAccountManager(context: Context) : RelayAccount {
    /**
     * The application context keeps the store from holding on to a shorter-lived context such as
     * an Activity.
     */
    private val store = SecureStore(context.applicationContext, CLOUD_ACCOUNT_NAMESPACE)
    private val transport = CloudAccountTransport()
    /**
     * The coordinator only gets function references, so it reaches storage and the network just
     * through read, write, clear and exchange.
     */
    private val coordinator = CloudSessionCoordinator(
        read = store::read,
        write = store::write,
        clear = store::clear,
        exchange = transport::exchange
    )
    /**
     * With a SupervisorJob, one failed launched child does not cancel the scope, so later
     * background logouts can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override val state: StateFlow<CloudAccountState> = coordinator.state

    /**
     * The three overrides run on the caller's dispatcher, unlike the internal methods below.
     */
    override suspend fun accessToken(rejectedToken: String?) = coordinator.accessToken(rejectedToken)

    override suspend fun claimDevice(deviceToken: String) = coordinator.claimDevice(deviceToken)

    override suspend fun rejectSession(code: String) = coordinator.rejectSession(code)

    internal suspend fun authenticate(
        username: String,
        password: String,
        register: Boolean,
        email: String = "",
        challengeId: String = "",
        code: String = ""
    ) = withContext(Dispatchers.IO) {
        // The last argument labels this device: manufacturer M and model X give "Android · M X".
        coordinator.authenticate(username, password, register, email, challengeId, code, "Android · ${Build.MANUFACTURER} ${Build.MODEL}")
    }

    internal suspend fun requestRegistrationCode(email: String) =
        withContext(Dispatchers.IO) { coordinator.requestRegistrationCode(email) }

    internal suspend fun loadProfile() = withContext(Dispatchers.IO) { coordinator.loadProfile() }

    internal suspend fun updateProfile(
        currentPassword: String,
        username: String? = null,
        email: String? = null,
        challengeId: String? = null,
        code: String? = null
    ) = withContext(Dispatchers.IO) { coordinator.updateProfile(currentPassword, username, email, challengeId, code) }

    internal suspend fun requestEmailChange(email: String, currentPassword: String) =
        withContext(Dispatchers.IO) { coordinator.requestEmailChange(email, currentPassword) }

    internal suspend fun changePassword(currentPassword: String, newPassword: String) =
        withContext(Dispatchers.IO) { coordinator.changePassword(currentPassword, newPassword) }

    internal suspend fun listSessions() = withContext(Dispatchers.IO) { coordinator.listSessions() }

    internal suspend fun revokeSession(id: String) = withContext(Dispatchers.IO) { coordinator.revokeSession(id) }

    /**
     * Unlike logoutInBackground, this waits for completion and lets failures reach the caller.
     */
    suspend fun logout() = withContext(Dispatchers.IO) { coordinator.logout() }

    // Failures during background logout are ignored.
    fun logoutInBackground() { scope.launch { runCatching { coordinator.logout() } } }

    fun clearError() = coordinator.clearError()

}
