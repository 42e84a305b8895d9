package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RemoteAppContent(
    screen: MutableState<String>,
    hosts: HostManagerState,
    manager: HostManager,
    repo: RemoteRepository,
    hostManagement: MutableState<Boolean>,
    scope: CoroutineScope,
    drawer: DrawerState,
    state: State<RemoteState>,
    projectPath: MutableState<String>,
    projectDialog: MutableState<Boolean>,
) {
    // Both the outgoing and incoming bars stay composed during the 140 ms fade, so input is
    // enabled only for the bar whose barScreen equals screen.value. The size change runs over 220
    // ms, and clip = false keeps the bar from being cut off while it resizes.
    AnimatedContent(targetState = screen.value, transitionSpec = {
        fadeIn(AppMotion.tween(140)) togetherWith fadeOut(AppMotion.tween(140)) using
            SizeTransform(clip = false) { _, _ -> AppMotion.tween(220) }
    }, label = "navigation-bar") { barScreen ->
        Box(Modifier.motionInputEnabled(barScreen == screen.value), contentAlignment = Alignment.TopStart) {
            // Branch on barScreen rather than screen.value so a bar that is fading out keeps its
            // own layout. Settings and cloud get a titled bar with BarNavigation, and every other
            // screen shows the host title.
            if (barScreen != "settings" && barScreen != "cloud") {
                TopAppBar(
                    title = { HostTitle(hosts, this, manager, repo, hostManagement) },
                    navigationIcon = {
                        if (state.value.linked) IconButton(onClick = { scope.launch { drawer.open() } }) {
                            Icon(Icons.Outlined.Menu, null)
                        }
                    },
                    actions = {
                        if (state.value.linked) {
                            // Seed the dialog with the current working directory before opening
                            // it.
                            IconButton(onClick = {
                                projectPath.value = state.value.cwd
                                projectDialog.value = true
                            }) { Icon(Icons.Outlined.FolderOpen, null) }
                        }
                        IconButton(onClick = { screen.value = "settings" }) {
                            Icon(Icons.Outlined.Settings, null)
                        }
                    },
                )
            } else {
                TopAppBar(
                    title = { BarTitle(barScreen) },
                    navigationIcon = { BarNavigation(screen, barScreen) },
                )
            }
        }
    }
}
