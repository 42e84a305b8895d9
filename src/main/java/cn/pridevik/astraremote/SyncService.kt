package cn.pridevik.astraremote

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The foreground service that keeps background hosts listening while the app is off screen; its
 * notification carries the background host's title, and a network change restarts their
 * transports.
 */
class SyncService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val manager = hostManager(this@SyncService)
            val state = manager.state.value
            state.backgroundHostId?.let { manager.activeRepository(it)?.maintainBackgroundTransport(networkChanged = true) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        show(hostManager(this).state.value)
        hostManager(this).setServiceActive(true)
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(network)
        scope.launch { hostManager(this@SyncService).state.collect(::show) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!hostManager(this).hasBackgroundHosts()) stopSelf()
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(network) }
        hostManager(this).setServiceActive(false)
        super.onDestroy()
    }

    private fun show(state: HostManagerState) {
        val notification = NotificationCompat.Builder(this, RemoteNotifications.SYNC_CHANNEL)
            .setSmallIcon(R.drawable.ic_astra)
            .setContentTitle(state.backgroundTitle)
            .setOngoing(true)
            .setContentIntent(RemoteNotifications.openIntent(this, state.backgroundThreadId, state.backgroundHostId ?: state.activeHostId, 0))
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(SYNC_NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(SYNC_NOTIFICATION, notification)
        }
    }

    private companion object {
        const val SYNC_NOTIFICATION = 0x5157
    }
}
