package cn.pridevik.astraremote

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.pridevik.astraremote.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostManagerTest {
    private val server = StandInServer.start()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.stop()

    @Test
    fun keepsAtMostEightHostsAndPersistsThem() {
        val manager = hostManager(context)
        // The legacy host is already there, so MAX_HOSTS - 1 additions reach the limit and one
        // more fails with the message below.
        repeat(MAX_HOSTS - 1) { manager.addHost() }
        assertEquals(MAX_HOSTS, manager.state.value.hosts.size)
        assertEquals("最多添加 8 台主机", assertThrows(IllegalArgumentException::class.java) { manager.addHost() }.message)
        // The host index and account records are never host ids.
        assertFalse(validHostId(HOST_INDEX_NAMESPACE) || validHostId(CLOUD_ACCOUNT_NAMESPACE))
        manager.renameHost(LEGACY_HOST_ID, "书房")
        // A new HostManager reads the stored hosts, so the name must have been persisted, not just
        // held in memory.
        assertEquals(listOf("书房"), HostManager(context).state.value.hosts.filter { it.id == LEGACY_HOST_ID }.map { it.name })
    }

    @Test
    fun onlyTheActiveHostSyncsOnScreenAndBackgroundHostsListenWhenAllowed() {
        // The first two arguments are the host and the active host; the same pair with these flags
        // owns on-screen sync, another host with the same flags owns nothing.
        assertEquals(HostSyncOwnership(visible = true, listener = false), hostSyncOwnership("a", "a", true, false, true, true, false))
        assertEquals(HostSyncOwnership(visible = false, listener = false), hostSyncOwnership("b", "a", true, false, true, true, false))
        // A linked host with background sync listens while the app is seen or the service runs.
        assertEquals(HostSyncOwnership(visible = false, listener = true), hostSyncOwnership("b", "a", false, true, true, true, true))
        assertEquals(HostSyncOwnership(visible = false, listener = false), hostSyncOwnership("b", "a", false, false, true, true, true))
        // A disabled host does neither.
        assertEquals(HostSyncOwnership(visible = false, listener = false), hostSyncOwnership("a", "a", true, true, false, true, true))

        val manager = hostManager(context)
        manager.addHost()
        // addHost switched the active host to the new one, which is why its repository is the one
        // on screen below.
        val second = manager.state.value.activeHostId
        manager.setOnScreen(true)
        assertTrue(manager.activeRepository(second)!!.isOnScreen)
        assertFalse(manager.activeRepository(LEGACY_HOST_ID)!!.isOnScreen)
        // Selecting moves the on-screen flag: the newly selected repository gains it and the
        // previous one loses it.
        manager.selectHost(LEGACY_HOST_ID)
        assertTrue(manager.activeRepository(LEGACY_HOST_ID)!!.isOnScreen)
        assertFalse(manager.activeRepository(second)!!.isOnScreen)
    }

    @Test
    fun aRemovedHostTakesItsNotificationsWithIt() {
        // Without this grant notifyRemote would not post, and the two assertions below would fail.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = hostManager(context)
        manager.addHost()
        val removed = manager.state.value.activeHostId
        assertTrue(notifyRemote(context, "电脑需要你的批准", "点击查看", "approval-1", "thread-1", removed))
        assertTrue(notifyRemote(context, "桌面任务已完成", "点击查看结果", "turn-1", "thread-2", LEGACY_HOST_ID))
        // Removal completes later, so the loop waits up to 10 s for the host to leave the state
        // before looking at the notices.
        manager.removeHost(removed)
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val deadline = System.currentTimeMillis() + 10_000
        while (manager.state.value.hosts.any { it.id == removed }) {
            check(System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        // Notice tags come from hostNotificationIdentity, so only the legacy host's turn-1 notice
        // may remain.
        assertEquals(listOf(hostNotificationIdentity(LEGACY_HOST_ID, "turn-1")), notifications.activeNotifications.map { it.tag })
    }
}
