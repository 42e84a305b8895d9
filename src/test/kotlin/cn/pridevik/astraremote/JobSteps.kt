package cn.pridevik.astraremote

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import cn.pridevik.astraremote.stubs.StandInDesktop
import cn.pridevik.astraremote.stubs.StandInServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

// The steps that the job tests and the launcher share, taken through MainActivity as a person takes them.

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal const val PASSWORD = "correct horse battery"

/**
 * Any node that contains the text as a substring counts. The default wait is 20 s.
 */
internal fun AppRule.waitForText(text: String, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the conversation to the row that shows [text], once it has come, as a reader would. */
internal fun AppRule.scrollTo(text: String) = waitUntil(20_000) {
    // performScrollToNode throws until the row exists, so it is retried until it succeeds or 20 s
    // pass.
    runCatching { onNodeWithTag("conversation-timeline").performScrollToNode(hasText(text, substring = true)) }.isSuccess
}

/** Signs in with an account [login] made on the stand-in, as if registered on another phone. */
internal fun AppRule.signIn(server: StandInServer, login: String = "erin") {
    server.cloud.registerAccount(login, "$login@example.org", PASSWORD)
    onNodeWithTag("cloud-username").performTextReplacement(login)
    onNodeWithTag("cloud-password").performTextReplacement(PASSWORD)
    onNodeWithTag("cloud-submit").performClick()
    // This status means signed in but not yet paired.
    waitForText("已连接服务器 · 等待配对")
}

/** Pairs the shown host with [desktop] by scanning its code; returns the code. */
internal fun AppRule.pairByCamera(server: StandInServer, desktop: StandInDesktop = server.desktop, login: String = "erin"): String {
    // The desktop has to be signed in to issue a code. A desktop that is already signed in is left
    // as it is.
    if (!desktop.signedIn) desktop.signIn(login, PASSWORD, server.cloud)
    onNodeWithText("连接").performClick()
    val qr = desktop.pairingQr()
    // The scanner's answer is the code in the SCAN_RESULT extra. No scanner ever runs.
    answer { Intent().putExtra("SCAN_RESULT", qr) }
    waitForText("已连接电脑 · 端到端加密")
    // Callers read pairingId from the returned JSON.
    return qr
}

/** Starts a conversation in the project folder [project] (a project root of the shown host) with [message]. */
internal fun AppRule.startConversation(project: String, message: String) {
    onNodeWithContentDescription("新对话").performClick()
    onNodeWithText(project).performClick()
    onNodeWithTag("project-start").performClick()
    onNodeWithTag("composer-input").performTextInput(message)
    onNodeWithTag("composer-primary").performClick()
}

/**
 * Answers, as the system would, the newest activity the app started for a result: a permission
 * request when [permission], else anything else (scanner, picker, save dialog); [data] is made
 * from the request.
 */
internal fun AppRule.answer(permission: Boolean = false, data: (Intent) -> Intent) {
    // Each call takes the next request off the queue, so this drains all of them. Requests other
    // than the chosen one are dropped unanswered.
    val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()
    // Permission requests are told apart by their action, and the newest matching request is
    // answered.
    val request = checkNotNull(started.lastOrNull { (it.intent.action == REQUEST_PERMISSIONS) == permission }) { "nothing is waiting for a result" }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data(request.intent))
}

internal const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

/** Grants what the app's newest permission request asks for, as a person allowing it in the system's dialog. */
internal fun AppRule.allowPermission() = answer(permission = true) { request ->
    val names = request.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
    // The grant is also recorded on the application, so later permission checks see it and not
    // only the result.
    shadowOf(activity.application).grantPermissions(*names)
    // Every requested name is answered as granted, in the order asked.
    Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
}

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

/** The app goes to the background, as with the home button; the system then starts the service it asked for. */
internal fun AppRule.leave(): ServiceController<SyncService>? {
    // CREATED stops the activity the way the home button does. The service request is read right
    // after.
    activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    val requested = shadowOf(activity.application).nextStartedService ?: return null
    // Stands in for the system starting the service: built from the requested intent, then started
    // with flags 0 and start id 1.
    return Robolectric.buildService(SyncService::class.java, requested).create().startCommand(0, 1)
}

/** The app comes back on screen, with [intent] when a tap on a notification brings it; the service it stops ends. */
internal fun AppRule.comeBack(service: ServiceController<SyncService>?, intent: Intent? = null) {
    // A notification tap delivers a new intent to the running activity before it resumes.
    intent?.let { runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, it) } }
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    // The service is destroyed only if the app asked for it to stop.
    if (shadowOf(activity.application).nextStoppedService != null) service?.destroy()
}

/** The notifications the app has posted, newest last. */
internal fun AppRule.notifications(): List<Notification> =
    shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

/** Taps the link [text] inside a paragraph where it is drawn, as a finger would. */
internal fun AppRule.clickLink(text: String) {
    val nodes = onAllNodesWithText(text, substring = true, useUnmergedTree = true)
    // Finds the first node whose first paragraph has a link annotation covering exactly this text,
    // and keeps that node's index among the matches.
    val (index, link) = nodes.fetchSemanticsNodes().withIndex().firstNotNullOf { (index, node) ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().firstOrNull()
            ?.let { paragraph -> paragraph.getLinkAnnotations(0, paragraph.length).firstOrNull { paragraph.substring(it.start, it.end) == text } }
            ?.let { index to it }
    }
    val layouts = mutableListOf<TextLayoutResult>()
    nodes[index].performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
    // Taps the centre of the character at the link's midpoint. For example, a link over offsets 10
    // to 20 is tapped at offset 15.
    nodes[index].performTouchInput { click(layouts.first().getBoundingBox((link.start + link.end) / 2).center) }
}
