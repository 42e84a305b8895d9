/*
 * Runs whole conversations through MainActivity against an in-process desktop that works in a
 * temporary project folder. Each test signs in, pairs by the camera and starts a conversation
 * whose message is a command the desktop acts on, such as /approve, /write, /fail, /files or /ask,
 * then waits for the text or control that command leads to. Desktop work arrives asynchronously,
 * so every check polls with waitUntil or waitForText, and enabled waits for a control to unlock
 * before clicking it.
 */
package cn.pridevik.astraremote

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.pridevik.astraremote.stubs.StandInServer
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pairing, a new conversation, messages with images, stop and continue, approvals and questions as a person runs them: paired by the camera, through MainActivity, against the stand-in desktop. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h720dp-xhdpi")
class ConversationJobsTest {
    /**
     * A new temporary folder per test, holding a README.md whose text the approval tests later
     * expect to see read and saved.
     */
    private val project = createTempDirectory("project").toFile().apply { File(this, "README.md").writeText("hello from the desktop") }
    /**
     * The server's desktop works in this folder, so files the test adds or deletes there are what
     * the desktop sees.
     */
    private val server = StandInServer.start(project)

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    @After
    fun stop() = server.stop()

    /** The control once it can be used: the dialogs lock their controls while the conversation's command is still on its way. */
    private fun enabled(control: SemanticsMatcher): SemanticsNodeInteraction {
        // Waits up to 20 seconds for the control to be enabled, then hands back the node so the
        // caller can click it.
        rule.waitUntil(20_000) { rule.onAllNodes(control and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(control)
    }

    /** Signs in, pairs by scanning the desktop's code, and starts a conversation in the project with [message]. */
    private fun startConversation(message: String) {
        // The order matters: pairing needs a signed-in account, and a conversation needs a paired
        // desktop.
        rule.signIn(server)
        rule.pairByCamera(server)
        rule.startConversation(project.absolutePath, message)
    }

    /** Runs "/approve README.md" and allows it from the banner: the agent reads the file and links it. */
    private fun approveReadingTheReadme() {
        startConversation("/approve README.md")
        // The approval request shows as a banner, which opens the dialog when clicked.
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("approvals-banner").performClick()
        // Grants the request for the rest of this conversation (本会话内允许).
        enabled(hasText("本会话内允许")).performClick()
        rule.waitForText("已批准：读取了 README.md")
    }

    @Test
    fun pairsByTheCameraAndRunsAConversationInAProject() {
        startConversation("hello desktop")
        // The desktop answers a plain message by echoing it after 收到：.
        rule.waitForText("收到：hello desktop")
    }

    @Test
    fun answersAnApprovalFromTheBanner() {
        approveReadingTheReadme()
        rule.waitForText("hello from the desktop")
    }

    @Test
    fun savesAFileTheAnswerLinksAndReportsAMissingOne() {
        approveReadingTheReadme()
        // Tapping the linked file downloads it and shows a prompt offering to save it.
        rule.clickLink("README.md")
        rule.waitForText("文件已下载")
        rule.onNodeWithText("保存").performClick()
        val saved = File(project, "saved-copy")
        // The save dialog is answered with a file in the project folder.
        rule.answer { Intent().setData(Uri.fromFile(saved)) }
        // The prompt closes once the file has been written, so only then is its content compared.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("文件已下载").fetchSemanticsNodes().isEmpty() }
        assertEquals("hello from the desktop", saved.readText())

        File(project, "README.md").delete()
        // With the file deleted, the same link gives the missing-file message instead of a
        // download.
        rule.clickLink("README.md")
        rule.waitForText("文件不存在或不在项目中")
    }

    @Test
    fun showsACommandsOutputAndAFilesDiff() {
        approveReadingTheReadme()
        rule.scrollTo("1 项工作")
        // Expanding the single work item shows the command the agent ran.
        rule.onNodeWithText("1 项工作").performClick()
        rule.onNodeWithText("cat README.md").performClick()
        // The command's detail shows its exit code and the folder it ran in.
        rule.onNodeWithText("退出代码 0").assertExists()
        rule.onNodeWithText(project.absolutePath).assertExists()

        // /write makes the desktop create notes.txt, whose diff is then opened from the
        // changed-files summary.
        rule.onNodeWithTag("composer-input").performTextInput("/write notes.txt hello world")
        rule.onNodeWithTag("composer-primary").performClick()
        rule.scrollTo("已写入 notes.txt")
        rule.scrollTo("修改了 1 个文件")
        rule.onNodeWithText("notes.txt").performClick()
        rule.waitForText("+hello world")
    }

    @Test
    fun continuesAFailedTurn() {
        startConversation("/fail 网络中断")
        rule.waitForText("网络中断")
        // After a failed turn the primary button reads 继续 and continues that turn.
        enabled(hasTestTag("composer-primary") and hasText("继续")).performClick()
        rule.waitForText("已继续上次失败的任务。")
    }

    @Test
    fun loadsTheEarlierItemsOfALongTurn() {
        (1..40).forEach { File(project, "file-$it.txt").writeText("line $it") }
        startConversation("/files")
        rule.waitForText("项目共有 41 个文件")
        rule.scrollTo("加载更早的工作记录")
        // Only the newest items are shown at first; older ones load on request.
        rule.onNodeWithText("加载更早的工作记录").performClick()
        // The turn's first item, the person's message, was among the older ones.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("/files").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun stopsARunningTurnAndItsRequestGoes() {
        startConversation("/approve README.md")
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isNotEmpty() }
        // Stopping the turn also withdraws its pending approval, so the banner goes.
        enabled(hasText("停止")).performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isEmpty() }
        // With no turn running, the primary button goes back to 发送.
        rule.onNodeWithTag("composer-primary").assertTextEquals("发送")
    }

    @Test
    fun answersTheAgentsQuestion() {
        startConversation("/ask 继续吗？")
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("approvals-banner").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("approvals-banner").performClick()
        // The tag names the first option of the first question; choosing it answers 是.
        enabled(hasTestTag("question-option:0:0")).performClick()
        enabled(hasTestTag("question-submit")).performClick()
        rule.waitForText("你的回答：\"是\"")
    }
}
