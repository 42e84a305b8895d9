package cn.pridevik.astraremote

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.pridevik.astraremote.stubs.StandInServer
import kotlin.io.path.createTempDirectory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Unpairing, a link the desktop withdrew, and two paired hosts, through MainActivity against the stand-in desktops. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h720dp-xhdpi")
class HostJobsTest {
    private val project = createTempDirectory("project").toFile()
    private val server = StandInServer.start(project)

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    @After
    fun stop() = server.stop()

    @Test
    fun unpairsFromTheDrawerAndSeesALinkTheDesktopWithdrew() {
        rule.signIn(server)
        val pairing = JSONObject(rule.pairByCamera(server)).getString("pairingId")
        rule.onNodeWithContentDescription("会话列表").performClick()
        rule.onNodeWithText("解除配对").performClick()
        // Both the drawer entry and the dialog's button read 解除配对; the matcher picks the clickable
        // one inside a dialog.
        rule.onNode(hasText("解除配对") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("已连接服务器 · 等待配对")
        // The relay must have dropped the link, not just the phone's view of it.
        assertNull(server.relay.link(pairing))

        rule.pairByCamera(server)
        // The withdrawal comes from the desktop side after a fresh pairing, so the phone learns of
        // it only from its own reads.
        server.desktop.unlink()
        // The phone reads its links every 15 s.
        rule.waitForText("电脑已撤销配对，请重新扫码", 30_000)
        // The connect button returns so the user can scan again.
        rule.onNodeWithText("连接").assertExists()
    }

    @Test
    fun switchesBetweenTwoPairedHostsEachWithItsOwnConversation() {
        rule.signIn(server)
        rule.pairByCamera(server)
        rule.startConversation(project.absolutePath, "hello first")
        rule.waitForText("收到：hello first")

        // The second desktop has its own temporary project root; pairByCamera signs it in to the
        // same login when it is not yet signed in.
        val second = server.addDesktop(createTempDirectory("second").toFile())
        rule.onNodeWithTag("host-selector").performClick()
        rule.onNodeWithTag("host-add").performClick()
        rule.pairByCamera(server, second)
        rule.startConversation(second.projectRoot.absolutePath, "hello second")
        rule.waitForText("收到：hello second")

        // The first host in the list is the one paired first; its id names the selector option to
        // tap.
        val first = hostManager(rule.activity).state.value.hosts.first().id
        rule.onNodeWithTag("host-selector").performClick()
        rule.onNodeWithTag("host-option:$first").performClick()
        rule.waitForText("收到：hello first")
        // The second host's reply must be absent anywhere on screen, even as part of a longer
        // text.
        assertTrue(rule.onAllNodesWithText("收到：hello second", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
