package cn.pridevik.astraremote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import cn.pridevik.astraremote.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The repository against the stand-in relay and desktop: registration, pairing, a conversation, an approval, a file. */
@RunWith(RobolectricTestRunner::class)
class RemoteRepositoryTest {
    private val project = kotlin.io.path.createTempDirectory("project").toFile().apply { File(this, "README.md").writeText("hello from the desktop") }
    private val server = StandInServer.start(project)
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.stop()

    /**
     * Polls every 50 ms for up to 20 s, idling the main looper each round so work posted to the
     * main thread runs while this thread blocks; on timeout the check names what was awaited.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun signedInRepository(): RemoteRepository {
        val account = cloudAccount(context)
        runBlocking {
            val challenge = account.requestRegistrationCode("erin@example.org")
            account.authenticate("erin", "correct horse battery", true, "erin@example.org", challenge.id, server.cloud.lastCode("erin@example.org")!!)
        }
        server.desktop.signIn("erin", "correct horse battery", server.cloud)
        // setOnScreen(true) makes the active repository the one that syncs as on screen.
        return hostManager(context).active().also { hostManager(context).setOnScreen(true) }
    }

    @Test
    fun pairsByQrThenRunsAConversationAndAnApproval() = runBlocking {
        val repository = signedInRepository()
        until("device registration") { repository.state.value.registered }

        // A code for another server, or one that has expired, is refused before any claim.
        val qr = JSONObject(server.desktop.pairingQr())
        // Only the server field differs from the real code, and pairing must fail.
        val foreign = runCatching { repository.pair(JSONObject(qr.toString()).put("server", "https://elsewhere.test").toString()) }
        assertTrue(foreign.isFailure)
        // An expiry one millisecond in the past is enough for the refusal and its message.
        val expired = runCatching { repository.pair(JSONObject(qr.toString()).put("expiresAt", System.currentTimeMillis() - 1).toString()) }
        assertEquals("二维码已过期，请在电脑上重新生成", expired.exceptionOrNull()?.message)

        repository.pair(qr.toString())
        // Pairing counts as done only once the link is up, the desktop is online and a thread can
        // be created.
        until("pairing") { repository.state.value.linked && repository.state.value.desktopOnline && repository.state.value.canCreateThread }
        assertFalse(repository.state.value.pairing)

        repository.createNewThread(project.absolutePath)
        repository.sendText("hello desktop", null, repository.state.value.historyGeneration)
        until("the agent's answer") { repository.state.value.items.any { it.kind == "agentMessage" && "收到：hello desktop" in it.text } }
        assertTrue(repository.state.value.threads.any { it.cwd == project.absolutePath })

        val thread = checkNotNull(repository.state.value.threadId)
        repository.sendText("/approve README.md", thread, repository.state.value.historyGeneration)
        until("the approval") { repository.state.value.approvals.isNotEmpty() }
        val approval = repository.state.value.approvals.single()
        repository.answerApproval(approval, JSONObject().put("decision", "acceptForSession"))
        // One answer per request: a second one is refused while the first is on its way or done.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.answerApproval(approval, JSONObject().put("decision", "cancel")) }
        }
        // The file's content reaches the conversation only after the approval was accepted.
        until("the approved work") { repository.state.value.items.any { "hello from the desktop" in it.text } }

        // A file of the project comes over in chunks, whole.
        val (file, _) = repository.fetchArtifact(File(project, "README.md").absolutePath)
        // The chunks reassemble to exactly the file's text.
        assertEquals("hello from the desktop", file.readText())
    }
}
