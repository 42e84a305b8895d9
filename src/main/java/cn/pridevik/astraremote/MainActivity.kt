package cn.pridevik.astraremote

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
  var notificationNavigation by mutableIntStateOf(0)
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    openNotification(intent)
    setContent { AstraTheme { HostApp(hostManager(this), notificationNavigation) } }
  }
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    openNotification(intent)
  }
  private fun openNotification(intent: Intent?) {
    val threadId = intent?.getStringExtra("remote_thread_id")?.takeIf(String::isNotBlank)
    val hostId = intent?.getStringExtra("remote_host_id")?.takeIf(String::isNotBlank)
      ?: threadId?.let { "legacy" }
    if (hostId != null) {
      // Unknown hosts and hosts being removed are ignored so the thread is not opened under
      // another host.
      if (hostManager(this).activeRepository(hostId) == null) return
      val host = hostManager(this).state.value
        .hosts.firstOrNull { it.id == hostId }
      if (host?.removing == true) return
      val selected = runCatching { hostManager(this).selectHost(hostId) }
      selected.exceptionOrNull()?.let { hostManager(this).active().reportError(it.message ?: "无法打开主机") }
      if (selected.isFailure) return
    }
    if (threadId != null) {
      repository(this).openNotificationThread(threadId)
      // Bumping this counter recomposes HostApp so it navigates even when the same thread is
      // opened twice.
      notificationNavigation++
    }
  }
  override fun onStart() {
    super.onStart()
    hostManager(this).setOnScreen(true)
    // Visible again, so foreground sync takes over from the background service.
    stopBackgroundSyncService(this)
  }
  override fun onStop() {
    // The background request comes before the host is marked off screen.
    requestBackgroundSyncService(this)
    hostManager(this).setOnScreen(false)
    super.onStop()
  }
}
