/*
 * Keeps the cloud account session in memory and in storage, and publishes the signed-in user, busy
 * flag, error and revision through a state flow. Each account call goes through authorized. It
 * takes a token from accessToken under refreshLock and calls exchange. If the session is rejected,
 * it asks accessToken again and passes the refused token, which forces a refresh even before
 * expiry. store and endSession, which replace the session object, are called only while
 * refreshLock is held. Most account calls wrap their work in failing, which rethrows with a
 * displayable message, while authenticate uses busy, which reports failures as state instead of
 * throwing.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cloud account session: sign-in and registration, the access token and its refresh, and the
 * account calls made with it. The session ({accessToken, refreshToken, accessExpiresAt, user}) is
 * kept through [read]/[write]/[clear]; [exchange] is the account API transport.
 */
internal class CloudSessionCoordinator(
    private val read: () -> JSONObject,
    private val write: (JSONObject) -> Unit,
    private val clear: () -> Unit,
    private val exchange: suspend (path: String, body: JSONObject, access: String?) -> JSONObject,
) {
    /**
     * Serializes token checks, refreshes and session replacement. A caller that waits on it then
     * sees the tokens a previous caller stored instead of refreshing with the same refresh token
     * again.
     */
    private val refreshLock = Mutex()
    /**
     * A failing read starts with an empty session, which accessToken treats as signed out because
     * the access token reads as blank.
     */
    private var session: JSONObject = runCatching { read() }.getOrDefault(JSONObject())
    /**
     * The initial user comes from the stored session; a user object that CloudUser.from cannot
     * parse, such as one without id or username, is dropped rather than failing construction.
     */
    private val mutableState = MutableStateFlow(
        CloudAccountState(user = session.optJSONObject("user")?.let { runCatching { CloudUser.from(it) }.getOrNull() })
    )
    val state: StateFlow<CloudAccountState> = mutableState.asStateFlow()

    /**
     * The stored access token, refreshed first when it has expired or is the one the caller was
     * just refused with.
     */
    suspend fun accessToken(rejectedToken: String?): String = refreshLock.withLock {
        val current = session.optString("accessToken")
        // A blank token means there is no session at all, so there is nothing to refresh.
        if (current.isBlank()) throw CloudAccountException("account_auth_required", 401, "请登录云账户")
        // The token is reused only if it differs from the refused one and is still valid for more
        // than 30 seconds. For example, a token expiring at now plus 20000 ms is refreshed now, so
        // it cannot expire while a call is in flight.
        if (current != rejectedToken && session.optLong("accessExpiresAt") > System.currentTimeMillis() + 30_000) {
            return@withLock current
        }
        val refreshed = try {
            // The refresh call is made without an access token; only the stored refresh token
            // authenticates it.
            exchange("/api/v1/auth/refresh", JSONObject().put("refreshToken", session.optString("refreshToken")), null)
        } catch (error: CloudAccountException) {
            // A refusal that happened before the refresh token was rotated leaves the session as
            // it is; any other refusal ends it.
            if (!refreshWasRejectedBeforeRotation(error.status, error.code)) endSession(error.message)
            throw error
        }
        // store persists the new tokens before swapping the in-memory session, so the token
        // returned below is the one just written.
        store(refreshed)
        session.getString("accessToken")
    }

    suspend fun claimDevice(deviceToken: String) {
        authorized("/api/v1/auth/devices/claim", JSONObject().put("deviceToken", deviceToken))
    }

    /**
     * The relay refused this session ([code], e.g. account_disabled): sign out locally.
     */
    suspend fun rejectSession(code: String) {
        // Taken under the lock so it cannot interleave with a refresh that would store a session
        // again; a blank message is published as no error.
        refreshLock.withLock { endSession(cloudAccountErrorMessage(code).ifBlank { null }) }
    }

    /**
     * Signs in, or registers after verifying the emailed code. Failures are published as the
     * state's error rather than thrown.
     */
    suspend fun authenticate(
        username: String,
        password: String,
        register: Boolean,
        email: String,
        challengeId: String,
        code: String,
        deviceLabel: String,
    ) {
        busy {
            val response = if (register) {
                // Registration first trades the challenge id and emailed code for a ticket; if
                // that fails, register is never called.
                val ticket = exchange(
                    "/api/v1/auth/email/verify",
                    JSONObject().put("challengeId", challengeId).put("code", code),
                    null,
                ).getString("ticket")
                exchange(
                    "/api/v1/auth/register",
                    JSONObject().put("username", username).put("email", email).put("password", password)
                        .put("verificationTicket", ticket).put("deviceLabel", deviceLabel),
                    null,
                )
            } else {
                exchange(
                    "/api/v1/auth/login",
                    JSONObject().put("login", username).put("password", password).put("deviceLabel", deviceLabel),
                    null,
                )
            }
            // Stored under the lock so it cannot race a token refresh. A response missing any
            // token field throws here, and busy turns that into the state's error.
            refreshLock.withLock { store(response) }
            // The revision bump marks the start of a new session for observers; endSession bumps
            // it as well.
            mutableState.update { it.copy(revision = it.revision + 1) }
        }
    }

    suspend fun requestRegistrationCode(email: String): CloudEmailChallenge = failing {
        // Sent without an access token, since no account exists yet when registering.
        CloudEmailChallenge.from(exchange("/api/v1/auth/email/request", JSONObject().put("email", email).put("purpose", "register"), null))
    }

    suspend fun loadProfile(): CloudUser = failing {
        // The fresh user is written into both the stored session and the state via publishUser.
        CloudUser.from(authorized("/api/v1/auth/me", JSONObject()).getJSONObject("user")).also(::publishUser)
    }

    suspend fun updateProfile(
        currentPassword: String,
        username: String?,
        email: String?,
        challengeId: String?,
        code: String?,
    ): CloudUser = failing {
        val body = JSONObject().put("currentPassword", currentPassword)
        // Null arguments are left out of the body rather than sent as JSON null.
        username?.let { body.put("username", it) }
        email?.let { body.put("email", it) }
        challengeId?.let { body.put("challengeId", it) }
        code?.let { body.put("code", it) }
        CloudUser.from(authorized("/api/v1/auth/profile", body).getJSONObject("user")).also(::publishUser)
    }

    suspend fun requestEmailChange(email: String, currentPassword: String): CloudEmailChallenge = failing {
        CloudEmailChallenge.from(
            authorized(
                "/api/v1/auth/email/request",
                JSONObject().put("email", email).put("currentPassword", currentPassword).put("purpose", "change"),
            )
        )
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        failing {
            authorized("/api/v1/auth/password", JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword))
        }
    }

    suspend fun listSessions(): List<CloudLoginSession> = failing {
        // A response without a sessions array yields an empty list.
        val sessions = authorized("/api/v1/auth/sessions", JSONObject()).optJSONArray("sessions") ?: JSONArray()
        (0 until sessions.length()).map { CloudLoginSession.from(sessions.getJSONObject(it)) }
    }

    suspend fun revokeSession(id: String): Boolean = failing {
        // A missing revoked flag reads as false.
        authorized("/api/v1/auth/sessions/revoke", JSONObject().put("sessionId", id)).optBoolean("revoked")
    }

    /**
     * Ends the session on the server when it can, and locally always.
     */
    suspend fun logout() {
        // Both tokens are read before the call because the finally block below empties the
        // session.
        val refreshToken = session.optString("refreshToken")
        val access = session.optString("accessToken").takeIf { it.isNotBlank() }
        try {
            // With no access token the server call is skipped. A failed logout call still
            // propagates, but only after the local session has been ended.
            if (access != null) exchange("/api/v1/auth/logout", JSONObject().put("refreshToken", refreshToken), access)
        } finally {
            refreshLock.withLock { endSession(null) }
        }
    }

    fun clearError() = mutableState.update { it.copy(error = null) }

    /**
     * Calls an account path with the access token; a session rejection refreshes the token once
     * and retries.
     */
    private suspend fun authorized(path: String, body: JSONObject): JSONObject {
        // Passing null means the token is refreshed only when it is close to expiry.
        val token = accessToken(null)
        return try {
            exchange(path, body, token)
        } catch (error: CloudAccountException) {
            // Any other failure is rethrown unchanged without a retry.
            if (!isAccountSessionRejection(error.status, error.code)) throw error
            // The retry happens once; if the refreshed token is rejected too, that error
            // propagates.
            exchange(path, body, accessToken(token))
        }
    }

    private fun store(response: JSONObject) {
        // Only the three token fields and the user are kept from the response.
        val next = JSONObject()
            .put("accessToken", response.getString("accessToken"))
            .put("refreshToken", response.getString("refreshToken"))
            .put("accessExpiresAt", response.getLong("accessExpiresAt"))
        // A response without a user keeps the previously stored one, so a token refresh does not
        // drop the user from the state.
        val user = response.optJSONObject("user")?.let(CloudUser::from)
            ?: session.optJSONObject("user")?.let(CloudUser::from)
        user?.let { next.put("user", it.toJson()) }
        // Written before the in-memory session is replaced, so a throwing write leaves the old
        // session in place.
        write(next)
        session = next
        mutableState.update { it.copy(user = user, error = null) }
    }

    private fun publishUser(user: CloudUser) {
        // Mutates the current session in place; a failing write is ignored, and memory and state
        // are still updated.
        session.put("user", user.toJson())
        runCatching { write(session) }
        mutableState.update { it.copy(user = user) }
    }

    private fun endSession(message: String?) {
        session = JSONObject()
        runCatching { clear() }
        // The new state keeps only the message and the incremented revision; every other field
        // takes CloudAccountState's defaults.
        mutableState.update { CloudAccountState(error = message, revision = it.revision + 1) }
    }

    private suspend fun busy(block: suspend () -> Unit) {
        // A previous error is cleared as the work starts.
        mutableState.update { it.copy(busy = true, error = null) }
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.update { it.copy(error = accountFailureMessage(error)) }
        } finally {
            mutableState.update { it.copy(busy = false) }
        }
    }

    /**
     * Rethrows a failure with the message a person should see.
     */
    private suspend fun <T> failing(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: CloudAccountException) {
        // Code and status are kept and only the message is replaced; exceptions of other types
        // pass through unchanged.
        throw CloudAccountException(error.code, error.status, accountFailureMessage(error))
    }

    /**
     * A null or blank message falls back to a fixed generic text.
     */
    private fun accountFailureMessage(error: Exception): String =
        error.message?.takeIf { it.isNotBlank() } ?: "云账户请求失败，请稍后再试"
}
