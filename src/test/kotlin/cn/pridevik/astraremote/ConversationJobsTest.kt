package cn.pridevik.astraremote

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.pridevik.astraremote.stubs.StandInServer
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J6, J10, J12, J13, J14 and J15 as a person runs them: paired by the camera, through MainActivity, against the stand-in desktop. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h720dp-xhdpi")
class ConversationJobsTest {
    private val project = createTempDirectory("project").toFile().apply { File(this, "README.md").writeText("hello from the desktop") }
    private val server = StandInServer.start(project)

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    @After
    fun stop() = server.stop()

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The control once it can be used: the dialogs lock their controls while the conversation's command is still on its way. */
    private fun enabled(control: SemanticsMatcher): SemanticsNodeInteraction {
        rule.waitUntil(20_000) { rule.onAllNodes(control and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(control)
    }

    /** Signs in, pairs by scanning the desktop's code, and starts a conversation in the project with [message]. */
    private fun startConversation(message: String) {
        val cloud = server.cloud
        cloud.registerAccount("erin", "erin@example.org", PASSWORD)
        rule.onNodeWithTag("cloud-username").performTextReplacement("erin")
        rule.onNodeWithTag("cloud-password").performTextReplacement(PASSWORD)
        rule.onNodeWithTag("cloud-submit").performClick()
        waitForText("已连接服务器 · 等待配对")

        server.desktop.signIn("erin", PASSWORD, cloud)
        rule.onNodeWithText("连接").performClick()
        val scanner = checkNotNull(shadowOf(rule.activity).peekNextStartedActivityForResult())
        shadowOf(rule.activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", server.desktop.pairingQr()))
        waitForText("已连接电脑 · 端到端加密")

        rule.onNodeWithContentDescription("新对话").performClick()
        rule.onNodeWithText(project.absolutePath).performClick()
        rule.onNodeWithTag("project-start").performClick()
        rule.onNodeWithTag("composer-input").performTextInput(message)
        rule.onNodeWithTag("composer-primary").performClick()
    }

    @Test
    fun pairsByTheCameraAndRunsAConversationInAProject() {
        startConversation("hello desktop")
        waitForText("收到：hello desktop")
    }

    @Test
    fun answersAnApprovalFromTheBanner() {
        startConversation("/approve README.md")
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("approvals-banner").performClick()
        enabled(hasText("本会话内允许")).performClick()
        waitForText("hello from the desktop")
    }

    @Test
    fun stopsARunningTurnAndItsRequestGoes() {
        startConversation("/approve README.md")
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isNotEmpty() }
        enabled(hasText("停止")).performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("composer-primary").assertTextEquals("发送")
    }

    @Test
    fun answersTheAgentsQuestion() {
        startConversation("/ask 继续吗？")
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("approvals-banner").performClick()
        enabled(hasTestTag("question-option:0:0")).performClick()
        enabled(hasTestTag("question-submit")).performClick()
        waitForText("你的回答：\"是\"")
    }

    private companion object {
        const val PASSWORD = "correct horse battery"
    }
}
