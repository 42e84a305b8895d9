/*
 * Calls CloudAccountManager directly, with no UI, against an in-process server that is started for
 * each test and stopped after it. Each test runs the manager's suspend calls inside runBlocking
 * and checks both return values and the manager's state flow. signedIn registers bob with the code
 * mailed to him, which is the starting point for the token and profile tests. Sessions and profile
 * changes are also driven straight on server.cloud to set up what the manager must then see.
 */
package cn.pridevik.astraremote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.pridevik.astraremote.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric builds a plain Application here instead of the one in the manifest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudAccountManagerTest {
    private val server = StandInServer.start()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.stop()

    @Test
    fun registersWithAnEmailedCodeLogsOutAndLogsInAgain() = runBlocking {
        val account = CloudAccountManager(context)
        val challenge = account.requestRegistrationCode("alice@example.org")
        val code = checkNotNull(server.cloud.lastCode("alice@example.org"))
        account.authenticate("alice", "correct horse battery", true, "alice@example.org", challenge.id, code)
        assertEquals("alice", account.state.value.user?.username)

        // The session survives in the sealed store: a new manager starts signed in.
        assertTrue(CloudAccountManager(context).state.value.authenticated)

        // After logout the state is no longer authenticated, and signing in again by email brings
        // the same user back.
        account.logout()
        assertFalse(account.state.value.authenticated)
        account.authenticate("alice@example.org", "correct horse battery", false)
        assertEquals("alice", account.state.value.user?.username)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedOnce() = runBlocking {
        val account = signedIn()
        val first = account.accessToken()
        // The server now refuses every access token issued so far, which forces the refresh path
        // on the next account call.
        server.cloud.expireAccessTokens()
        // The account call is refused with session_expired, refreshed and retried.
        assertEquals("bob", account.loadProfile().username)
        val second = account.accessToken()
        // The retried call ran on a newly issued token, so the two differ.
        assertTrue(first != second)
        // The fresh token is kept until it too is refused.
        assertEquals(second, account.accessToken(null))
    }

    @Test
    fun wrongCodesAndPasswordsShowTheAppsMessages() = runBlocking {
        val account = CloudAccountManager(context)
        val challenge = account.requestRegistrationCode("carol@example.org")
        // "000000" is not the mailed code, so registration fails with the message mapped from
        // invalid_code and leaves the manager signed out.
        account.authenticate("carol", "correct horse battery", true, "carol@example.org", challenge.id, "000000")
        assertEquals(cloudAccountErrorMessage("invalid_code"), account.state.value.error)
        assertFalse(account.state.value.authenticated)
        // A login that does not exist gets the same message as a wrong password.
        account.authenticate("nobody", "correct horse battery", false)
        assertEquals("用户名、邮箱或密码不正确", account.state.value.error)
    }

    @Test
    fun changesTheProfileAndPasswordAndSignsOutOtherDevices() = runBlocking {
        val account = signedIn()
        // A second login for bob straight on the server adds a session, giving two.
        server.cloud.handle("POST", "/api/v1/auth/login", JSONObject().put("login", "bob").put("password", "correct horse battery"), null)
        assertEquals(2, account.listSessions().size)

        // A wrong current password makes updateProfile throw, and the exception's message is the
        // app's mapped text.
        val wrong = runCatching { account.updateProfile("not my password!", username = "robert") }.exceptionOrNull()
        assertEquals(cloudAccountErrorMessage("current_password_incorrect"), wrong?.message)
        assertEquals("robert", account.updateProfile("correct horse battery", username = "robert").username)
        val challenge = account.requestEmailChange("rob@example.org", "correct horse battery")
        // The email change needs the challenge from requestEmailChange for the new address, plus
        // the code mailed there.
        account.updateProfile("correct horse battery", email = "rob@example.org", challengeId = challenge.id, code = server.cloud.lastCode("rob@example.org"))
        assertEquals("rob@example.org", account.state.value.user?.email)

        account.changePassword("correct horse battery", "a new long password")
        // Every session but the current one is revoked, each call reporting success, which leaves
        // one session.
        account.listSessions().filterNot { it.current }.forEach { assertTrue(account.revokeSession(it.id)) }
        assertEquals(1, account.listSessions().size)
        account.logout()
        // Signing in with the new username and the new password shows that both changes were kept
        // on the server.
        account.authenticate("robert", "a new long password", false)
        assertTrue(account.state.value.authenticated)
    }

    private suspend fun signedIn(): CloudAccountManager {
        val account = CloudAccountManager(context)
        val challenge = account.requestRegistrationCode("bob@example.org")
        account.authenticate("bob", "correct horse battery", true, "bob@example.org", challenge.id, server.cloud.lastCode("bob@example.org")!!)
        return account
    }
}
