/*
 * Starts background sync when the host is linked and background mode is enabled, and passes any
 * thrown failure's message, or a fixed fallback, to the repository.
 */
package cn.pridevik.astraremote

import android.content.Context
import androidx.compose.runtime.State

internal fun backgroundSyncSetup(context: Context, state: State<RemoteState>, repository: RemoteRepository) {
    if (state.value.linked && state.value.backgroundEnabled) {
        runCatching { configureBackground(context, true) }
            .onFailure { repository.reportError(it.message ?: "无法启动后台同步") }
    }
}
