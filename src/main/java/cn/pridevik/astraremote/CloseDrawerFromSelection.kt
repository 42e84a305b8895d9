/*
 * Suspending helper that closes the given drawer and resumes after the close call finishes.
 */
package cn.pridevik.astraremote

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerFromSelection(drawer: DrawerState) {
    drawer.close()
}
