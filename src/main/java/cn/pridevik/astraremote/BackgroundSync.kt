/*
 * Switches background listening for the active host on or off and keeps WorkManager and the
 * foreground SyncService in step with it. Periodic work is registered under one unique name, and
 * the foreground service runs only while the screen is not showing the app.
 */
package cn.pridevik.astraremote

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

fun repository(context: Context) = hostManager(context).active()

/**
 * Stores the flag on the active host first, because hasBackgroundHosts must see the new value
 * before the teardown check.
 */
fun configureBackground(context: Context, enabled: Boolean) {
    val manager = hostManager(context)
    manager.active().setBackground(enabled)
    // Teardown happens only when no host still wants background work; disabling one host while
    // another stays enabled keeps everything running.
    if (!enabled && !manager.hasBackgroundHosts()) {
        context.stopService(Intent(context, SyncService::class.java))
        WorkManager.getInstance(context).cancelUniqueWork("astra-remote-sync")
        return
    }
    // UPDATE replaces the request under the same unique name, so calling this again never stacks
    // duplicate jobs; 15 minutes is the shortest period WorkManager allows.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "astra-remote-sync", ExistingPeriodicWorkPolicy.UPDATE,
        PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
    )
    // 界面在屏时停止前台监听服务，否则启动它。
    if (manager.isOnScreen()) stopBackgroundSyncService(context) else requestBackgroundSyncService(context)
}

/** 启动前台监听服务；没有后台主机时停止服务并返回 false。 */
fun requestBackgroundSyncService(context: Context): Boolean {
    if (!hostManager(context).hasBackgroundHosts()) {
        stopBackgroundSyncService(context)
        return false
    }
    // Any exception from starting the service, such as the system refusing a background start,
    // becomes false instead of crashing the caller.
    return runCatching {
        ContextCompat.startForegroundService(context, Intent(context, SyncService::class.java))
    }.isSuccess
}

fun stopBackgroundSyncService(context: Context) {
    context.stopService(Intent(context, SyncService::class.java))
}
