/*
 * Builds the top app bar and the navigation-drawer content for the remote client. RemoteAppContent
 * animates between two bar variants based on the screen string. The conversation bar carries the
 * host selector, the drawer toggle, the new-conversation button and the settings button, while
 * "settings" and "cloud" get a plain title with a back arrow. RemoteAppDrawerContent is invoked as
 * a composable inside the drawer's column: it reads the live RemoteState, sends user actions to
 * RemoteRepository, and closes the drawer through the shared coroutine scope. The caller owns the
 * MutableState holders, so setting projectDialog, hostDetails or unpair here lets the caller's UI
 * respond.
 */
package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.foundation.layout.BoxScope

/**
 * Both the folder button here and the drawer's new-conversation item set projectPath to the
 * current cwd before raising projectDialog, so the dialog starts at the working directory.
 */
@Composable
internal fun RemoteAppContent(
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
    // Both fades run at the Quick duration, and SizeTransform animates the size change at
    // Standard; clip = false leaves content unclipped while the bar resizes. During a transition
    // the outgoing and incoming bars are both composed, and the Box modifier passes false for the
    // copy that no longer matches screen.value.
    AnimatedContent(targetState = screen.value, transitionSpec = {
        fadeIn(AppMotion.tween(AppMotion.Quick)) togetherWith fadeOut(AppMotion.tween(AppMotion.Quick)) using
            SizeTransform(clip = false) { _, _ -> AppMotion.tween(AppMotion.Standard) }
    }, label = "navigation-bar") { barScreen ->
        Box(Modifier.motionInputEnabled(barScreen == screen.value), contentAlignment = Alignment.TopStart) {
            // Every screen other than "settings" and "cloud", such as "chat", gets the
            // conversation bar.
            if (barScreen != "settings" && barScreen != "cloud") {
                TopAppBar(
                    title = { HostTitle(hosts, this, manager, repo, hostManagement) },
                    navigationIcon = {
                        if (state.value.linked) IconButton(onClick = { scope.launch { drawer.open() } }) {
                            Icon(Icons.Outlined.Menu, "会话列表")
                        }
                    },
                    actions = {
                        if (state.value.linked) {
                            // cwd is read when the button is clicked, not when the bar is
                            // composed, so the dialog gets the latest directory.
                            IconButton(onClick = {
                                projectPath.value = state.value.cwd
                                projectDialog.value = true
                            }) { Icon(Icons.Outlined.FolderOpen, "新对话") }
                        }
                        IconButton(onClick = { screen.value = "settings" }) {
                            Icon(Icons.Outlined.Settings, "设置")
                        }
                    },
                )
            } else {
                // BarTitle and BarNavigation receive barScreen, the value this animated copy was
                // built for, so an outgoing bar keeps its own title during the fade.
                TopAppBar(
                    title = { BarTitle(barScreen) },
                    navigationIcon = { BarNavigation(screen, barScreen) },
                )
            }
        }
    }
}

/**
 * Dependencies are held as constructor fields so the caller can build the drawer once and call it
 * like a composable. activeHostName is a plain String captured at construction, so a changed host
 * name only appears in a new instance.
 */
internal class RemoteAppDrawerContent(
    private val liveState: State<RemoteState>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val repo: RemoteRepository,
    private val activeHostName: String?,
    private val projectPath: MutableState<String>,
    private val projectDialog: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val hostDetails: MutableState<Boolean>,
    private val unpair: MutableState<Boolean>,
) {
    /**
     * The ColumnScope arrives as a parameter rather than a receiver; it is used only to give the
     * conversation tree Modifier.weight(1f), so the tree fills the space between the search field
     * and the footer.
     */
    @Composable
    @Suppress("CyclomaticComplexMethod")
    operator fun invoke(columnScope: ColumnScope) {
        // This snapshot drives the layout, while the new-conversation click reads liveState.value
        // again, so it uses the cwd at click time.
        val state = liveState.value
        Spacer(Modifier.height(22.dp))
        Row(Modifier.padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandMark(32)
            Text(text = "Astra Remote", modifier = Modifier.padding(start = 12.dp), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(22.dp))
        NavigationDrawerItem(
            label = { Text("New conversation") },
            selected = false,
            onClick = {
                projectPath.value = liveState.value.cwd
                projectDialog.value = true
                scope.launch { drawer.close() }
            },
            modifier = Modifier.padding(horizontal = 12.dp),
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
        )
        // The search text lives in caller-owned state, so it survives the drawer closing, and it
        // is passed to the tree as the filter.
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.padding(16.dp).fillMaxWidth().testTag("conversation-search"),
            placeholder = { Text("Search conversations") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        // The catalog progress and loading indicator only apply while the drawer is (becoming) open.
        val drawerOpen = drawer.currentValue == DrawerValue.Open || drawer.targetValue == DrawerValue.Open
        DrawerCatalogProgress(state, drawerOpen)
        // Arguments are positional. Failures in the directory toggle or the pin toggle are caught
        // and reported through reportError, with a fixed fallback when the exception has no
        // message. A non-null nextThreadCursor means more threads can be loaded, and the loading
        // indicator shows only while the catalog is loading and the drawer is open.
        ConversationDrawerTree(
            state.threads,
            state.threadId,
            search.value,
            state.conversationDrawer,
            { directory: String ->
                runCatching { repo.toggleConversationDirectory(directory) }
                    .onFailure { repo.reportError(it.message ?: "\u65e0\u6cd5\u4fdd\u5b58\u76ee\u5f55\u72b6\u6001") }
            },
            { id: String ->
                repo.runAction { repo.openThread(id) }
                // The drawer close is launched right after runAction is called, in the same click.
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
        // Reconnect is passed as a method reference. The details and unpair callbacks only set
        // flags for the caller to handle, then close the drawer.
        DrawerHostFooter(
            activeHostName,
            state,
            repo::reconnect,
            {
                hostDetails.value = true
                scope.launch { drawer.close() }
            },
            {
                unpair.value = true
                scope.launch { drawer.close() }
            },
        )
        // This spacer keeps the footer above the system navigation bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

/** The host selector as the conversation bar's title. */
@Composable
private fun HostTitle(
    hosts: HostManagerState,
    rowScope: BoxScope,
    manager: HostManager,
    repo: RemoteRepository,
    hostManagement: MutableState<Boolean>,
) {
    // Failures from selecting or adding a host are caught and shown through repo.reportError
    // rather than thrown out of the click handler.
    HostSelector(
        hosts.hosts,
        hosts.activeHostId,
        onSelect = { id -> runCatching { manager.selectHost(id) }.onFailure { repo.reportError(it.message ?: "无法切换主机") } },
        onAdd = { runCatching { manager.addHost() }.onFailure { repo.reportError(it.message ?: "无法新增主机") } },
        onManage = { hostManagement.value = true },
    )
}

/**
 * This is only called for "settings" or "cloud", so any value other than "cloud" shows the
 * settings title.
 */
@Composable
private fun BarTitle(screen: String) = Text(if (screen == "cloud") "云账户" else "设置")

/** Back from the account page to settings, and from settings to the conversation. */
@Composable
private fun BarNavigation(screen: MutableState<String>, barScreen: String) {
    // From "cloud" the button goes back to "settings", and from any other screen to "chat"; the
    // "bar-back" test tag lets UI tests find it.
    IconButton(onClick = { screen.value = if (barScreen == "cloud") "settings" else "chat" }, modifier = Modifier.testTag("bar-back")) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
    }
}
