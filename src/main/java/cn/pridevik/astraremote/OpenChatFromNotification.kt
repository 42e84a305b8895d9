/*
 * Switches the screen to chat and closes the drawer when the notification navigation value is
 * positive; zero or negative values do nothing.
 */
package cn.pridevik.astraremote

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

internal suspend fun openChatFromNotification(
    notificationNavigation: Int,
    drawer: DrawerState,
    screen: MutableState<String>
) {
    if (notificationNavigation > 0) {
        screen.value = "chat"
        drawer.close()
    }
}
