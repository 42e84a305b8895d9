/*
 * Drives the cloud-account screens of MainActivity from end to end against an in-process server,
 * with a fresh server for each test that is stopped after it. Each test finds fields by test tag,
 * types and clicks, then polls with waitUntil for a message or tag to appear or vanish, because
 * the server's replies arrive asynchronously. Accounts that must exist before signing in are made
 * straight on server.cloud, and mailed codes are read back from it with lastCode. The helpers keep
 * the order the screens need: openAccountSettings waits until the sessions have loaded, and edit
 * waits until the previous dialog has closed before it opens the next.
 */
package cn.pridevik.astraremote

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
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
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Registering, signing in and out, and managing the cloud account as a person runs them: through MainActivity, against the stand-in account service. */
@RunWith(RobolectricTestRunner::class)
// The default width: wider windows keep a dialog holding a text field from ever idling in
// Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "h720dp-xhdpi")
class CloudAccountJobsTest {
    /**
     * A field, so it starts when the test instance is built, before JUnit applies the rule that
     * launches MainActivity; each test therefore sees a running server with no accounts.
     */
    private val server = StandInServer.start()

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    /**
     * Shuts the server down after every test, including the one that has already stopped it.
     */
    @After
    fun stop() = server.stop()

    /**
     * Polls for up to 15 seconds until at least one node carries exactly this text; waitUntil
     * throws a timeout, failing the test, if the text never shows.
     */
    private fun waitForText(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Same polling as waitForText, but it matches a test tag, for controls without stable text.
     */
    private fun waitForTag(tag: String) = rule.waitUntil(15_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** An account made directly on the stand-in, as if registered on another phone. */
    private fun account(username: String, email: String) {
        // Uses PASSWORD, so logIn's default password signs in to this account.
        server.cloud.registerAccount(username, email, PASSWORD)
    }

    /**
     * Replaces rather than appends, so it can be called again after a failed attempt without the
     * old text staying in the fields; the login may be a username or an email.
     */
    private fun logIn(login: String, password: String = PASSWORD) {
        rule.onNodeWithTag("cloud-username").performTextReplacement(login)
        rule.onNodeWithTag("cloud-password").performTextReplacement(password)
        rule.onNodeWithTag("cloud-submit").performClick()
    }

    @Test
    fun registersWithTheMailedCode() {
        // Switches the form to registration, which brings in the email, code and confirmation
        // fields used below.
        rule.onNodeWithTag("cloud-auth-toggle").performClick()
        rule.onNodeWithTag("cloud-username").performTextInput("1alice")
        rule.onNodeWithTag("cloud-email").performTextInput("alice@example.org")
        rule.onNodeWithTag("cloud-email-send").performClick()
        // Once the code is sent, the button counts down its cooldown ("60s") before another may be asked for.
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("cloud-email-send") and hasText("s", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // While the countdown runs, the send button stays disabled.
        rule.onNodeWithTag("cloud-email-send").assertIsNotEnabled()
        // The code is read from the server's record of the last mail to this address; !! fails the
        // test if nothing was sent.
        rule.onNodeWithTag("cloud-email-code").performTextInput(server.cloud.lastCode("alice@example.org")!!)
        rule.onNodeWithTag("cloud-password").performTextInput(PASSWORD)
        // The confirmation deliberately differs from the password, so that a second error can be
        // shown once the username is fixed.
        rule.onNodeWithTag("cloud-password-confirm").performTextInput("another password")
        rule.onNodeWithTag("cloud-submit").performClick()
        // "1alice" starts with a digit, so the username rule (3 to 32 letters, digits, underscores
        // or hyphens, starting with a letter) rejects it before the passwords are compared.
        rule.onNodeWithText("用户名需为 3–32 位字母、数字、下划线或短横线，并以字母开头").assertExists()
        rule.onNodeWithTag("cloud-username").performTextReplacement("alice")
        rule.onNodeWithTag("cloud-submit").performClick()
        // With the username now valid, the mismatched confirmation is the next error shown.
        rule.onNodeWithText("两次输入的密码不一致").assertExists()

        rule.onNodeWithTag("cloud-password-confirm").performTextReplacement(PASSWORD)
        rule.onNodeWithTag("cloud-submit").performClick()
        // Signed in, the phone registers with the relay and waits to be paired.
        waitForText("连接电脑")
        // This status text shows that registration also signed the phone in and reached the relay.
        waitForText("已连接服务器 · 等待配对")
    }

    @Test
    fun aCodeRequestThatCannotReachTheServerShowsWhyAndMayBeSentAgain() {
        // With the server stopped before any request, the code request cannot connect at all.
        server.stop()
        rule.onNodeWithTag("cloud-auth-toggle").performClick()
        rule.onNodeWithTag("cloud-email").performTextInput("alice@example.org")
        rule.onNodeWithTag("cloud-email-send").performClick()
        waitForText("云账户连接中断，请检查网络后重试")
        // No code went out, so no cooldown started and the button may be pressed again.
        rule.onNodeWithTag("cloud-email-send").assertIsEnabled()
    }

    @Test
    fun logsInWithUsernameOrEmailAndRejectsAWrongPassword() {
        account("bob", "bob@example.org")
        // A wrong password gives one message that covers username, email and password alike.
        logIn("bob", "wrong password!!")
        waitForText("用户名、邮箱或密码不正确")
        // The second attempt signs in by email with the default PASSWORD; logIn replaces the wrong
        // text left in the fields.
        logIn("bob@example.org")
        waitForText("连接电脑")
    }

    @Test
    fun logsOutFromTheAccountSettings() {
        account("carol", "carol@example.org")
        logIn("carol")
        waitForText("连接电脑")
        // Settings is reached through the icon labelled 设置, then its cloud-account row.
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithTag("settings-cloud-account").performClick()
        waitForTag("cloud-logout")
        // The sessions load first; the button is enabled once they are in.
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("cloud-account-loading").fetchSemanticsNodes().isEmpty() }
        // After logging out, the sign-in form comes back, which the wait for its submit button
        // confirms.
        rule.onNodeWithTag("cloud-logout").performClick()
        waitForTag("cloud-submit")
    }

    /**
     * The same steps as in logsOutFromTheAccountSettings, shared by the tests below, which must
     * not click anything before the sessions have loaded.
     */
    private fun openAccountSettings() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithTag("settings-cloud-account").performClick()
        waitForTag("cloud-logout")
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("cloud-account-loading").fetchSemanticsNodes().isEmpty() }
    }

    private fun edit(row: String, currentPassword: String) {
        // The previous edit's dialog has closed and the account has reloaded.
        rule.waitUntil(15_000) {
            rule.onAllNodesWithTag("cloud-account-loading").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithTag("cloud-save-profile-edit").fetchSemanticsNodes().isEmpty()
        }
        // Each row opens the same edit dialog, and every change asks for the current password.
        rule.onNodeWithTag(row).performClick()
        rule.onNodeWithTag("cloud-current-password").performTextInput(currentPassword)
    }

    @Test
    fun changesTheUsernameEmailAndPassword() {
        account("erin", "erin@example.org")
        logIn("erin")
        waitForText("连接电脑")
        openAccountSettings()

        edit("cloud-edit-username", PASSWORD)
        rule.onNodeWithTag("cloud-profile-new-value").performTextReplacement("erin2")
        rule.onNodeWithTag("cloud-save-profile-edit").performClick()
        // The new name is searched for in the unmerged tree, so it is found even where its text is
        // merged into a row.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("erin2", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

        edit("cloud-edit-email", PASSWORD)
        rule.onNodeWithTag("cloud-profile-new-value").performTextInput("erin@example.net")
        // An email change needs a code sent to the new address before it can be saved.
        rule.onNodeWithTag("cloud-send-email-code").performClick()
        // The code only exists on the server side, so the wait polls the server rather than the
        // screen.
        rule.waitUntil(15_000) { server.cloud.lastCode("erin@example.net") != null }
        rule.onNodeWithTag("cloud-profile-email-code").performTextInput(server.cloud.lastCode("erin@example.net")!!)
        rule.onNodeWithTag("cloud-save-profile-edit").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("erin@example.net", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

        // The first attempt gives a wrong current password; the dialog stays open with its
        // message, and the field is then replaced with the right one.
        edit("cloud-edit-password", "wrong password!!")
        rule.onNodeWithTag("cloud-new-password").performTextInput("battery staple horse")
        rule.onNodeWithTag("cloud-new-password-confirmation").performTextInput("battery staple horse")
        rule.onNodeWithTag("cloud-save-profile-edit").performClick()
        waitForText("当前密码不正确")
        rule.onNodeWithTag("cloud-current-password").performTextReplacement(PASSWORD)
        rule.onNodeWithTag("cloud-save-profile-edit").performClick()
        waitForText("已更新")
        // The account now answers to the new name, address and password.
        server.cloud.handle("POST", "/api/v1/auth/login", JSONObject().put("login", "erin@example.net").put("password", "battery staple horse").put("deviceLabel", "check"), null)
        server.cloud.handle("POST", "/api/v1/auth/login", JSONObject().put("login", "erin2").put("password", "battery staple horse").put("deviceLabel", "check"), null)
    }

    @Test
    fun listsTheSignedInDevicesAndSignsOneOrTheOthersOut() {
        account("dave", "dave@example.org")
        // Two other phones signed in to the same account, before this one.
        for (label in listOf("Other phone", "Tablet")) {
            // Each direct login creates a session under its own device label, so the list shows
            // four rows once this phone signs in.
            server.cloud.handle("POST", "/api/v1/auth/login", JSONObject().put("login", "dave").put("password", PASSWORD).put("deviceLabel", label), null)
        }
        logIn("dave")
        waitForText("连接电脑")
        openAccountSettings()
        // The first other device appearing shows that the session list has loaded.
        waitForText("Other phone")
        rule.onNodeWithTag("cloud-profile-username", useUnmergedTree = true).assertTextEquals("dave")
        rule.onNodeWithTag("cloud-profile-email", useUnmergedTree = true).assertTextEquals("dave@example.org")

        // Rows follow the order the devices signed in: the registering one, Other phone, Tablet, this one.
        rule.onAllNodesWithText("退出")[1].performClick()
        // Signing a device out asks for confirmation first.
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Other phone").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Tablet").assertExists()

        // Signs out every session but this phone's, which removes Tablet.
        rule.onNodeWithTag("cloud-revoke-others").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Tablet").fetchSemanticsNodes().isEmpty() }
        // Only this phone is left, on the stand-in as on the screen, and it is still signed in.
        rule.onNodeWithTag("cloud-refresh-sessions").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("cloud-account-loading").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("退出").assertCountEquals(1)
        rule.onNodeWithTag("cloud-account-result").assertDoesNotExist()
    }
}
