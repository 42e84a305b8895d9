/*
 * Acts only when the host is linked and the repository says notification setup should be offered.
 * It records the prompt and decides whether background sync should follow. Then it either launches
 * the POST_NOTIFICATIONS request, or, when the permission is already held, starts sync, refreshes
 * the allowed flag and posts pending notifications.
 */
package cn.pridevik.astraremote

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

internal fun notificationPermissionSetup(
    repository: RemoteRepository,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    state: State<RemoteState>,
    enableBackgroundAfterPermission: MutableState<Boolean>,
    notificationsAllowed: MutableState<Boolean>
) {
    if (!state.value.linked || !repository.shouldOfferNotificationSetup()) return
    repository.markNotificationSetupPrompted()
    // With no stored background preference this is true; with a stored preference and
    // backgroundEnabled false, it is false.
    enableBackgroundAfterPermission.value = !repository.hasBackgroundPreference() ||
        state.value.backgroundEnabled
    // Below API 33 there is no runtime notification permission, so it counts as granted.
    val granted = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    if (!granted) {
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        if (enableBackgroundAfterPermission.value) {
            runCatching { configureBackground(context, true) }
                .onFailure { repository.reportError(it.message ?: "无法启动后台同步") }
        }
        // The flag is left set only on the launch path, where the result arrives later.
        enableBackgroundAfterPermission.value = false
        notificationsAllowed.value = RemoteNotifications.canPost(context)
        repository.postPendingNotifications()
    }
}
