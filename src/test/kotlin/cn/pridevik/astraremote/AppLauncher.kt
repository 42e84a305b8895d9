package cn.pridevik.astraremote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.printToString
import androidx.work.Configuration
import androidx.work.WorkManager
import cn.pridevik.astraremote.stubs.AndroidKeyStoreStandIn
import cn.pridevik.astraremote.stubs.QrImage
import cn.pridevik.astraremote.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the start. It installs the keystore stand-in, starts the stand-in server (cloud
 * account API, relay, desktop) and points astra.server at it, initialises WorkManager, launches
 * the real MainActivity under Robolectric and runs commands from -Dlaunch.script ("a;b;c") or,
 * with -Dlaunch.script=-, from stdin:
 *
 * shot:NAME (PNG of every window into target/launch), tree (semantics tree), click:TEXT (exact, else part, else icon label),
 * tag:TESTTAG (click), type:TESTTAG=TEXT, swipe:left|right (e.g. the drawer), wait:MS (UI clock),
 * sleep:MS (real time), quit;
 * code:EMAIL (the code the stand-in mailed), typecode:TESTTAG=EMAIL (types that code), desktop:LOGIN=PASSWORD (the stand-in desktop signs in
 * to that account), qr (a new pairing QR, printed), scan (the camera hands back the last QR),
 * gallery (the gallery hands back the last QR as a PNG image), release:VERSIONCODE (the server offers an update).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val server: StandInServer

    init {
        System.getProperty("launch.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start(File(System.getProperty("launch.project", "target/desktop-project")).apply { mkdirs() })
        // Robolectric does not run manifest <provider>s, so androidx.startup never initialises WorkManager.
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
    }

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    private val outDir = File(System.getProperty("launch.dir", "target/launch"))
    private var qr = ""

    @Test
    fun run() {
        val script = System.getProperty("launch.script", "shot:start;tree")
        val commands = if (script == "-") generateSequence { print("> "); System.out.flush(); readlnOrNull() }
                       else script.split(';').asSequence()
        println("launched ${rule.activity.javaClass.name} against ${server.origin}")
        for (raw in commands) {
            val cmd = raw.trim()
            if (cmd.isEmpty()) continue
            if (cmd == "quit") break
            val arg = cmd.substringAfter(':', "")
            runCatching {
                when (cmd.substringBefore(':')) {
                    "shot" -> shot(arg.ifEmpty { "shot" })
                    "tree" -> rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices
                        .forEach { println(rule.onAllNodes(isRoot())[it].printToString()) }
                    "click" -> rule.onAllNodesWithText(arg).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                        .let { it ?: rule.onAllNodesWithText(arg, substring = true).takeIf { all -> all.fetchSemanticsNodes().isNotEmpty() } }
                        .let { it ?: rule.onAllNodesWithContentDescription(arg) }.onFirst().tap()
                    "tag" -> rule.onNodeWithTag(arg).tap()
                    "type" -> rule.onNodeWithTag(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                    "swipe" -> rule.onAllNodes(isRoot()).onFirst().performTouchInput { if (arg == "left") swipeLeft() else swipeRight() }
                    "wait" -> rule.mainClock.advanceTimeBy(arg.toLong())
                    "sleep" -> Thread.sleep(arg.toLong())
                    "state" -> println("state ${hostManager(rule.activity).active().state.value}")
                    "code" -> println("code ${server.cloud.lastCode(arg)}")
                    "typecode" -> rule.onNodeWithTag(arg.substringBefore('=')).performTextInput(checkNotNull(server.cloud.lastCode(arg.substringAfter('='))))
                    "desktop" -> server.desktop.signIn(arg.substringBefore('='), arg.substringAfter('='), server.cloud)
                    "release" -> server.publish(arg.toInt(), "stand-in package $arg".toByteArray())
                    "qr" -> { qr = server.desktop.pairingQr(); println("qr $qr") }
                    "scan" -> answer(Intent().putExtra("SCAN_RESULT", qr))
                    "gallery" -> answer(Intent().setData(Uri.fromFile(QrImage.write(qr, File(outDir.apply { mkdirs() }, "pairing-qr.png")))))
                    else -> error("unknown command")
                }
                rule.waitForIdle()
            }.onFailure { println("! $cmd: $it") }.onSuccess { println("ok $cmd") }
        }
        server.stop()
    }

    /** Hands [data] back to the activity that the app last started for a result, as the system would. */
    /** Scrolls the node into view, as a person would, where it sits in a scrolling list; then clicks it. */
    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()

    private fun answer(data: Intent) {
        val started = checkNotNull(shadowOf(rule.activity).peekNextStartedActivityForResult()) { "nothing is waiting for a result" }
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun shot(name: String) {
        outDir.mkdirs()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
            val bitmap = rule.onAllNodes(isRoot())[i].captureToImage().asAndroidBitmap()
            val file = File(outDir, if (i == 0) "$name.png" else "$name-$i.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot ${file.path} ${bitmap.width}x${bitmap.height}")
        }
    }
}
