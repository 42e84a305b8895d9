package cn.pridevik.astraremote

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import cn.pridevik.astraremote.stubs.StandInServer
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Background sync and its notices, the desktop's states and its account, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h720dp-xhdpi")
class DesktopJobsTest {
    private val project = createTempDirectory("project").toFile().apply { File(this, "README.md").writeText("hello from the desktop") }
    private val server = StandInServer.start(project)

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    @After
    fun stop() = server.stop()

    @Test
    fun aTurnFinishedInTheBackgroundPostsANoticeThatOpensItsConversation() {
        // As on a device, androidx.startup initialises WorkManager from the manifest's provider.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        rule.signIn(server)
        rule.pairByCamera(server)
        rule.startConversation(project.absolutePath, "hello desktop")
        rule.waitForText("收到：hello desktop")
        // Allowing notifications when the app asks, after pairing, turns background sync on.
        rule.allowPermission()
        // The unique work name is checked only after the manager reports background hosts, up to
        // 20 s later.
        rule.waitUntil(20_000) { hostManager(rule.activity).hasBackgroundHosts() }
        assertTrue(WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("astra-remote-sync").get().isNotEmpty())
        // Opening settings first means the app is not showing the conversation when it leaves, so
        // the final wait shows that the notice's intent navigated there.
        rule.onNodeWithContentDescription("设置").performClick()

        // leave returns null when no service was requested; comeBack accepts that null.
        val service = rule.leave()
        server.desktop.say("hello again")
        // The reply arrives while the activity is only created, so the notice can only come from
        // the background path.
        rule.waitUntil(20_000) { rule.notifications().any { it.channelId == RemoteNotifications.EVENTS_CHANNEL } }
        val notice = rule.notifications().first { it.channelId == RemoteNotifications.EVENTS_CHANNEL }
        // The tap leaves the settings for that conversation.
        rule.comeBack(service, shadowOf(notice.contentIntent).savedIntent)
        rule.waitForText("收到：hello again")
    }

    @Test
    fun showsAnOfflineDesktopsStatusAndHint() {
        rule.signIn(server)
        rule.pairByCamera(server)
        // Only online is false; paused and canControl stay at their ordinary values, so the
        // offline state alone drives the text.
        server.desktop.report(online = false, paused = false, canControl = true)
        rule.waitForText("电脑离线")
        // The hint's first child must equal the status exactly, not merely contain it.
        rule.onNodeWithTag("control-hint").onChild().assertTextEquals("电脑离线")
    }

    @Test
    fun showsTheDesktopAccountsPlanAndWeek() {
        rule.signIn(server)
        rule.pairByCamera(server)
        rule.onNodeWithContentDescription("会话列表").performClick()
        rule.onNodeWithText("详情").performClick()
        // Only fixed fragments of the usage lines are matched, so the part between them does not
        // affect the test.
        rule.waitForText("电脑账户 · ChatGPT · Plus · 已获取")
        rule.waitForText("本周剩余 100% · ")
        rule.waitForText(" 重置")
    }
}
