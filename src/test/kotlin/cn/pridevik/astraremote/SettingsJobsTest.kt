package cn.pridevik.astraremote

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import cn.pridevik.astraremote.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Resetting this device and updating the app from the settings screen, through MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h720dp-xhdpi")
class SettingsJobsTest {
    /**
     * JUnit makes a new test instance, and so a new server, for each test. The server starts
     * before the rule launches MainActivity and is stopped after each test.
     */
    private val server = StandInServer.start()

    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java)

    @After
    fun stop() = server.stop()

    private fun openSettings() {
        rule.signIn(server)
        rule.onNodeWithContentDescription("设置").performClick()
    }

    /** A settings row, scrolled into view first. */
    private fun row(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun resetsThisDeviceWhichRegistersAgain() {
        openSettings()
        val device = hostManager(rule.activity).active().state.value.deviceId
        row("重置配对并重新接入")
        tap("确定")
        // The wait passes only once the id is neither null, blank nor the old one, and gives up
        // after 20 000 ms.
        rule.waitUntil(20_000) { hostManager(rule.activity).active().state.value.deviceId.let { !it.isNullOrBlank() && it != device } }
        assertNotEquals(device, hostManager(rule.activity).active().state.value.deviceId)
    }

    @Test
    fun downloadsTheOfferedUpdateAndHandsItToTheInstaller() {
        openSettings()
        row("检查更新")
        rule.waitForText("服务器尚未发布可下载的版本。")
        tap("确定")

        server.publish(38, "stand-in package 38".toByteArray())
        row("检查更新")
        rule.waitForText("发现新版本 0.1.38")
        tap("下载")
        rule.waitForText("现在安装新版本？")
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Lets the shadowed package manager report that this app may request package installs
        // before 安装 is tapped.
        shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
        tap("安装")
        // The installer is read back as the next activity started on the application's shadow.
        val install = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
