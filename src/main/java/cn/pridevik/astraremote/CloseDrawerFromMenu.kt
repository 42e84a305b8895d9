/*
 * Suspending helper that closes the given drawer and returns once the close call completes.
 */
package cn.pridevik.astraremote

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerFromMenu(drawer: DrawerState) {
    drawer.close()
}
