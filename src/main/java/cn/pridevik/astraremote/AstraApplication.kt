/*
 * Keeps one lazily built HostManager and one CloudAccountManager per process and creates the
 * notification channels when the application starts.
 */
package cn.pridevik.astraremote

import android.app.Application
import android.content.Context

class AstraApplication : Application() {
    val hostManager by lazy { HostManager(this) }
    val cloudAccount by lazy { CloudAccountManager(this) }
    /**
     * Read again on every access, so it follows whichever host is active at that moment.
     */
    val repository: RemoteRepository
        get() = hostManager.active()

    override fun onCreate() {
        super.onCreate()
        RemoteNotifications.ensureChannels(this)
    }
}

/**
 * Works only when the application object is an AstraApplication; otherwise the cast throws.
 */
fun cloudAccount(context: Context): CloudAccountManager = (context.applicationContext as AstraApplication).cloudAccount
