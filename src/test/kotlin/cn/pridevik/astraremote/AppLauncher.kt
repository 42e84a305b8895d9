package cn.pridevik.astraremote

import android.app.Notification
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.printToString
import androidx.test.espresso.Espresso
import androidx.work.Configuration
import androidx.work.WorkManager
import cn.pridevik.astraremote.stubs.AndroidKeyStoreStandIn
import cn.pridevik.astraremote.stubs.QrImage
import cn.pridevik.astraremote.stubs.StandInServer
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the start. It installs the keystore stand-in, starts the stand-in server (cloud
 * account API, relay, desktop) and points astra.server at it, initialises WorkManager, launches
 * the real MainActivity under Robolectric and runs commands from -Dlaunch.script ("a;b;c") or,
 * with -Dlaunch.script=-, from stdin:
 *
 * shot:NAME (PNG of every window into target/launch), tree (semantics tree), click:TEXT (exact, else part, else icon label),
 * tag:TESTTAG (click), type:TESTTAG=TEXT (replaces the field's text), swipe:left|right|up|down (the drawer; up scrolls a list on, down pulls it to refresh),
 * link:TEXT (taps the link TEXT inside a paragraph), wait:MS (UI clock), sleep:MS (real time, the system clock and the UI running with it), quit;
 * code:EMAIL (the code the stand-in mailed), typecode:TESTTAG=EMAIL (types that code), desktop:LOGIN=PASSWORD (a stand-in desktop signs in
 * to that account; each call after the first adds another desktop), qr (a new pairing QR of the newest desktop, printed),
 * unlink (the newest desktop withdraws its links), scan (the camera hands back the last QR),
 * gallery (the gallery hands back the last QR as a PNG image), photos:N (the photo picker hands back N pictures),
 * save (the save dialog gets a file in the launch folder; its size is printed), release:VERSIONCODE (the server offers an update),
 * back (the back key, e.g. closing a sheet), toggle:TEXT (the switch in TEXT's row), allow (grants the permission the app asked for), leave / return (the app to the
 * background and back, its background service started and stopped as the system would), notifications (prints those posted),
 * opennotification:N (a tap on notification N), desktop-status:offline|paused|nocontrol|online (the newest desktop's status),
 * desktop-say:TEXT (the person at the newest desktop sends TEXT in its newest conversation).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Each extra desktop from the desktop command gets its own folder beside this one, named with
     * a suffix: the second desktop's is "target/desktop-project-2".
     */
    private val projectDir = File(System.getProperty("launch.project", "target/desktop-project"))
    private val server: StandInServer

    /**
     * Runs in declaration order, before rule is built below, so qualifiers, the keystore, the
     * server and WorkManager are all in place when MainActivity launches.
     */
    init {
        // A blank value keeps Robolectric's default qualifiers.
        System.getProperty("launch.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        AndroidKeyStoreStandIn.install()
        // The project folder is created first, so the desktop has a folder to serve even on a
        // fresh checkout.
        server = StandInServer.start(projectDir.apply { mkdirs() })
        // Robolectric does not run manifest <provider>s, so androidx.startup never initialises WorkManager.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
    }

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    /**
     * Screenshots, the pairing QR image, picked photos and saved files all go here.
     */
    private val outDir = File(System.getProperty("launch.dir", "target/launch"))
    /**
     * Set only by the qr command; scan and gallery hand back whatever it holds at the time.
     */
    private var qr = ""
    /**
     * Set by leave and cleared by return or opennotification, so the background service is stopped
     * at most once per leave.
     */
    private var service: ServiceController<SyncService>? = null

    @Test
    fun run() {
        // With no script the app is launched, shot once and its tree printed.
        val script = System.getProperty("launch.script", "shot:start;tree")
        // The prompt is flushed so it shows before the read blocks; end of input ends the sequence
        // as quit would.
        val commands = if (script == "-") generateSequence { print("> "); System.out.flush(); readlnOrNull() }
                       else script.split(';').asSequence()
        println("launched ${rule.activity.javaClass.name} against ${server.origin}")
        for (raw in commands) {
            val cmd = raw.trim()
            // Empty entries, such as those from "a;;b" or a trailing ';', are skipped without
            // printing anything.
            if (cmd.isEmpty()) continue
            if (cmd == "quit") break
            // Only the first ':' splits, so "type:field=a:b" types "a:b"; a command without ':'
            // gets an empty argument.
            val arg = cmd.substringAfter(':', "")
            // A failing command is printed and the script goes on, so one missing node does not
            // end the session.
            runCatching {
                when (cmd.substringBefore(':')) {
                    "shot" -> shot(arg.ifEmpty { "shot" })
                    "tree" -> rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices
                        .forEach { println(rule.onAllNodes(isRoot())[it].printToString()) }
                    "click" -> listOf(hasText(arg), hasText(arg, substring = true), hasContentDescription(arg))
                        // What a person would tap: in a dialog over the screen first, a control before a label.
                        .flatMap { listOf(it and hasAnyAncestor(isDialog()) and hasClickAction(), it and hasAnyAncestor(isDialog()), it and hasClickAction(), it) }
                        .map { rule.onAllNodes(it) }
                        .first { it.fetchSemanticsNodes().isNotEmpty() }.onFirst().tap()
                    "tag" -> rule.onNodeWithTag(arg).tap()
                    "type" -> rule.onNodeWithTag(arg.substringBefore('=')).performTextReplacement(arg.substringAfter('='))
                    "swipe" -> rule.onAllNodes(isRoot()).onFirst().performTouchInput {
                        // Any argument other than left, right or down swipes up. Down drags from
                        // 30% to 80% of the height, up from 80% to 30%.
                        when (arg) {
                            "left" -> swipeLeft()
                            "right" -> swipeRight()
                            "down" -> swipeDown(height * 0.3f, height * 0.8f)
                            else -> swipeUp(height * 0.8f, height * 0.3f)
                        }
                    }
                    "wait" -> rule.mainClock.advanceTimeBy(arg.toLong())
                    // Real time passes in steps, the main looper and the UI running between them as on a device.
                    "sleep" -> repeat((arg.toInt() + 49) / 50) {
                        // The count rounds up: sleep:120 runs three 50 ms steps, 150 ms in all,
                        // and sleep:0 runs none.
                        Thread.sleep(50)
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                        rule.waitForIdle()
                    }
                    "state" -> println("state ${hostManager(rule.activity).active().state.value}")
                    "code" -> println("code ${server.cloud.lastCode(arg)}")
                    "typecode" -> rule.onNodeWithTag(arg.substringBefore('=')).performTextInput(checkNotNull(server.cloud.lastCode(arg.substringAfter('='))))
                    "desktop" -> (if (server.desktop.signedIn) server.addDesktop(File("$projectDir-${server.desktops.size + 1}").apply { mkdirs() }) else server.desktop)
                        .signIn(arg.substringBefore('='), arg.substringAfter('='), server.cloud)
                    "unlink" -> server.desktop.unlink()
                    "release" -> server.publish(arg.toInt(), "stand-in package $arg".toByteArray())
                    "qr" -> { qr = server.desktop.pairingQr(); println("qr $qr") }
                    "scan" -> rule.answer { Intent().putExtra("SCAN_RESULT", qr) }
                    "gallery" -> rule.answer { Intent().setData(Uri.fromFile(QrImage.write(qr, File(outDir.apply { mkdirs() }, "pairing-qr.png")))) }
                    "photos" -> rule.answer { photos(arg.toInt()) }
                    "link" -> rule.clickLink(arg)
                    "save" -> save()
                    "back" -> Espresso.pressBack()
                    "toggle" -> rule.onNode(isToggleable() and hasAnySibling(hasText(arg))).tap()
                    "allow" -> rule.allowPermission()
                    "leave" -> service = rule.leave()
                    "return" -> rule.comeBack(service).also { service = null }
                    "notifications" -> rule.notifications().forEachIndexed { i, notice ->
                        println("notification $i: ${notice.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${notice.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                    }
                    "opennotification" -> rule.comeBack(service, shadowOf(rule.notifications()[arg.toInt()].contentIntent).savedIntent).also { service = null }
                    "desktop-status" -> server.desktop.report(online = arg != "offline", paused = arg == "paused", canControl = arg != "nocontrol")
                    "desktop-say" -> server.desktop.say(arg)
                    else -> error("unknown command")
                }
                // Each command ends with the UI idle, so the next one sees its result.
                rule.waitForIdle()
            }.onFailure { println("! $cmd: $it") }.onSuccess { println("ok $cmd") }
        }
        // Reached after quit or the end of the script; failed commands do not skip it.
        server.stop()
    }

    /** Scrolls the node into view, as a person would, where it sits in a scrolling list; then clicks it. */
    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()

    /** The photo picker's answer: [count] pictures, each a PNG of its own colour. */
    private fun photos(count: Int): Intent {
        // count must be at least 1: uris.first() throws on an empty list.
        val uris = (1..count).map { n ->
            val file = File(outDir.apply { mkdirs() }, "photo-$n.png")
            // The hue steps 97 degrees a picture: 97, 194, 291, then 388 mod 360 = 28, so
            // neighbouring pictures look clearly different.
            val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.HSVToColor(floatArrayOf(n * 97f % 360, 0.6f, 0.9f))) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }
        return Intent().apply {
            // The first picture starts the ClipData and the rest are added as items, so the
            // picker's answer holds every picture.
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
    }

    /** Answers the save dialog with the file target/launch/saved, and prints its size once written. */
    private fun save() {
        // Deleted first, so the size printed is that of this save; a file never written prints 0
        // bytes.
        val file = File(outDir.apply { mkdirs() }, "saved").apply { delete() }
        rule.answer { Intent().setData(Uri.fromFile(file)) }
        // The write is taken as finished once no node shows 文件已下载; after 10 seconds the wait
        // throws and the command is reported as failed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("文件已下载").fetchSemanticsNodes().isEmpty() }
        println("saved ${file.path} ${file.length()} bytes")
    }

    /** A PNG of each window (the activity, then each dialog or sheet over it), drawn from the window's own views. */
    private fun shot(name: String) {
        outDir.mkdirs()
        // Index 0 is the activity's window, later ones the dialogs and sheets over it.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, node ->
            val window = (node.root as ViewRootForTest).view.rootView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
            // The activity keeps the plain name; windows over it get "-1", "-2" and so on.
            val file = File(outDir, if (i == 0) "$name.png" else "$name-$i.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${file.path} ${bitmap.width}x${bitmap.height}")
        }
    }
}
