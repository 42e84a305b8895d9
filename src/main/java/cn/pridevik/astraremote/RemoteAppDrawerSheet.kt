/*
 * Shows the drawer content inside a modal drawer sheet fixed at 310 dp wide. Every argument is
 * handed on unchanged to RemoteAppDrawerContent, which builds what the sheet displays.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are passed by reference, so any writes the content makes are seen by
 * the caller that owns them.
 */
@Composable
internal fun RemoteAppDrawerSheet(
    state: State<RemoteState>,
    scope: CoroutineScope,
    drawer: DrawerState,
    repository: RemoteRepository,
    activeHostName: String?,
    projectPath: MutableState<String>,
    projectDialog: MutableState<Boolean>,
    search: MutableState<String>,
    hostDetails: MutableState<Boolean>,
    unpair: MutableState<Boolean>,
) {
    ModalDrawerSheet(modifier = Modifier.width(310.dp)) {
        // RemoteAppDrawerContent returns a function of the sheet's column scope; invoking it with
        // this renders the content in that scope.
        RemoteAppDrawerContent(
            state,
            scope,
            drawer,
            repository,
            activeHostName,
            projectPath,
            projectDialog,
            search,
            hostDetails,
            unpair,
        )(this)
    }
}
