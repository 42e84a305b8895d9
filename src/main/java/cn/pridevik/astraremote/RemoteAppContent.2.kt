package cn.pridevik.astraremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Screen state lives in the MutableState holders passed in, not in this class, so the caller keeps
 * search text, dialog flags and the project path across recompositions of the drawer.
 */
internal class RemoteAppContent(
    private val stateDelegate: State<RemoteState>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val repo: RemoteRepository,
    private val activeHostName: String,
    private val projectPathDelegate: MutableState<String>,
    private val projectDialogDelegate: MutableState<Boolean>,
    private val searchDelegate: MutableState<String>,
    private val hostDetailsDelegate: MutableState<Boolean>,
) {
    @Composable
    @Suppress("CyclomaticComplexMethod")
    operator fun invoke(columnScope: ColumnScope) {
        // A snapshot of the state is read once per composition, so every child below works from
        // the same RemoteState.
        val state = stateDelegate.value
        Spacer(Modifier.height(22.dp))
        Row(Modifier.padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandMark(32)
            Text(text = "Astra Remote", modifier = Modifier.padding(start = 12.dp), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(22.dp))
        // The project dialog is seeded from the live state's cwd, read at click time rather than
        // from the snapshot taken at composition, so it reflects the directory current when
        // tapped.
        NavigationDrawerItem(
            label = { Text("New conversation") },
            selected = false,
            onClick = {
                projectPathDelegate.value = stateDelegate.value.cwd
                projectDialogDelegate.value = true
                scope.launch { drawer.close() }
            },
            modifier = Modifier.padding(horizontal = 12.dp),
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
        )
        OutlinedTextField(
            value = searchDelegate.value,
            onValueChange = { searchDelegate.value = it },
            modifier = Modifier.padding(16.dp).fillMaxWidth().testTag("conversation-search"),
            placeholder = { Text("Search conversations") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        // The catalog progress and loading indicator only apply while the drawer is (becoming) open.
        val drawerOpen = drawer.currentValue == DrawerValue.Open || drawer.targetValue == DrawerValue.Open
        DrawerCatalogProgress(state, drawerOpen)
        // Catalog loading is shown only while the drawer is open or opening, so a background page
        // fetch never shows a spinner in a closed drawer. A next-page load is offered only while
        // nextThreadCursor is non-null.
        ConversationDrawerTree(
            state.threads,
            state.threadId,
            searchDelegate.value,
            state.conversationDrawer,
            { directory: String ->
                runCatching { repo.toggleConversationDirectory(directory) }
                    .onFailure { repo.reportError(it.message ?: "\u65e0\u6cd5\u4fdd\u5b58\u76ee\u5f55\u72b6\u6001") }
            },
            { id: String ->
                repo.runAction { repo.selectThread(id) }
                // The drawer closes right after the selection is handed to runAction, without
                // waiting for it to finish, so it closes even when the selection fails.
                scope.launch { drawer.close() }
            },
            { id: String ->
                runCatching { repo.toggleThreadPin(id) }
                    .onFailure { repo.reportError(it.message ?: "\u65e0\u6cd5\u4fdd\u5b58\u7f6e\u9876\u4f1a\u8bdd") }
            },
            state.nextThreadCursor != null,
            state.threadCatalogLoading && drawerOpen,
            { repo.requestThreadCatalog(true) },
            with(columnScope) { Modifier.weight(1f) },
            state.projectRoots,
        )
        HorizontalDivider()
        DrawerHostFooter(
            activeHostName,
            state,
            repo::reconnect,
            {
                // The details flag is set before the drawer starts closing, so the details view is
                // requested even if the close animation is interrupted.
                hostDetailsDelegate.value = true
                scope.launch { drawer.close() }
            },
        )
        Spacer(Modifier.navigationBarsPadding())
    }
}
