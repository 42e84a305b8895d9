/*
 * Draws the conversation drawer as one scrolling list built from the thread list, the search query
 * and the drawer preferences. The composable tree turns those inputs into groups, then emits list
 * items in a fixed order: a pinned section, a projects section, an empty-state message, and a
 * load-more button. Directory rows and thread rows only report taps through callbacks such as
 * onToggleDirectory, onOpenThread and onTogglePin. The only local state is each row's menu flag;
 * expansion, pinning and paging are driven from outside through the parameters.
 */
package cn.pridevik.astraremote

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders grouped sessions as the drawer's lazy tree of pinned threads and project directories.
 */
@Composable
fun ConversationDrawerTree(
    threads: List<RemoteThread>,
    selectedId: String?,
    query: String,
    preferences: ConversationDrawerState,
    onToggleDirectory: (String) -> Unit,
    onOpenThread: (String) -> Unit,
    onTogglePin: (String) -> Unit,
    hasMore: Boolean,
    isLoading: Boolean,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    expandedKeys: List<String> = emptyList()
) {
    // Grouping is cached and rerun only when one of these five inputs changes, so unrelated
    // recompositions such as a loading flag flip do not regroup the whole list.
    val groups = remember(threads, query, preferences, selectedId, expandedKeys) {
        // expandedKeys is handed over as projectRoots; each returned directory group carries its
        // own expanded flag, which the list below uses.
        groupConversationThreads(
            threads = threads,
            preferences = preferences,
            activeThreadId = selectedId,
            search = query,
            projectRoots = expandedKeys
        )
    }
    // Every item gets a stable key so rows keep their state and animate when groups are reordered;
    // LazyColumn needs keys to be unique across the whole list.
    LazyColumn(
        modifier = modifier.testTag("conversation-tree"),
        contentPadding = PaddingValues(bottom = 12.dp)
    ) {
        if (groups.pinned.isNotEmpty()) {
            item(key = "pinned-header", contentType = "header") { SectionHeader("已固定") }
            // Pinned and directory threads share the "thread:id" key format, so this relies on a
            // thread id appearing in only one section at a time.
            items(
                groups.pinned,
                key = { "thread:${it.id}" },
                contentType = { "thread" }
            ) { thread ->
                ConversationThreadRow(
                    thread = thread,
                    selected = thread.id == selectedId,
                    pinned = true,
                    onOpen = onOpenThread,
                    onTogglePin = onTogglePin,
                    indent = 0
                )
            }
        }
        if (groups.directories.isNotEmpty()) {
            item(key = "projects-header", contentType = "header") { SectionHeader("项目") }
            // A plain loop emits each directory header and its child threads one after another, so
            // each directory's threads sit directly under its header in the flat list.
            groups.directories.forEach { group ->
                val expanded = group.expanded
                item(key = "directory:${group.key}", contentType = "directory") {
                    // Toggling is enabled only while the query is exactly empty. During a search
                    // the rows stay visible but cannot be collapsed or expanded.
                    ConversationDirectoryRow(
                        group = group,
                        expanded = expanded,
                        enabled = query.isEmpty(),
                        onToggle = onToggleDirectory
                    )
                }
                // Collapsed directories contribute no thread items at all, so their rows are not
                // composed and cannot be scrolled to.
                if (expanded) {
                    // The 12 dp indent nests these rows under their directory. Because a pinned
                    // row uses 0 with the same key, a thread that moves between sections can
                    // animate its indent instead of jumping.
                    items(
                        group.threads,
                        key = { "thread:${it.id}" },
                        contentType = { "thread" }
                    ) { thread ->
                        ConversationThreadRow(
                            thread = thread,
                            selected = thread.id == selectedId,
                            pinned = false,
                            onOpen = onOpenThread,
                            onTogglePin = onTogglePin,
                            indent = 12
                        )
                    }
                }
            }
        }
        // Shown only when both sections are empty. A blank query, including only whitespace, gets
        // the no-sessions text; any other query gets the no-match text.
        if (groups.pinned.isEmpty() && groups.directories.isEmpty()) {
            item(key = "empty") {
                Text(
                    if (query.isBlank()) "暂无会话" else "未找到匹配的会话",
                    modifier = Modifier.padding(18.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The load-more item can appear together with the empty message, for example when no
        // thread has arrived yet but the server reports more.
        if (hasMore) {
            item(key = "load-more") {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Disabled while loading, so repeated taps cannot fire onLoadMore again before
                    // the current page finishes.
                    TextButton(
                        onClick = onLoadMore,
                        enabled = !isLoading,
                        modifier = Modifier
                            .sizeIn(minHeight = 48.dp)
                            .testTag("load-more-conversations")
                                .semantics {
                                    contentDescription = "加载更多会话"
                                    // The state description is set only during loading. When idle,
                                    // accessibility services hear just the content description.
                                    if (isLoading) stateDescription = "正在加载"
                                }
                    ) {
                        // The spinner and its 8 dp spacer are added in front of the label only
                        // while loading, so the button widens slightly for that time.
                        if (isLoading) {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(if (isLoading) "正在加载" else "加载更多")
                    }
                }
            }
        }
    }
}

@Composable
/** Renders one project directory row with a rotating chevron and a 48dp tap target. */
private fun ConversationDirectoryRow(
    group: ConversationDirectoryGroup,
    expanded: Boolean,
    enabled: Boolean,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The chevron turns 90 degrees when expanded, pointing down, and back to 0 when collapsed,
    // pointing right, using the quick motion timing.
    val arrowAngle by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = AppMotion.tween(AppMotion.Quick),
        label = "directory-arrow"
    )
    // Modifier order matters here. The outer horizontal padding stays outside the clip, so the
    // rounded ripple is inset. The clickable comes before heightIn, so the whole 48 dp minimum
    // height is tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .testTag("directory:${group.key}")
            .semantics {
                contentDescription = "项目 ${group.name}"
                // Announces the expansion state, because the rotating chevron and the folder icons
                // have no content description.
                stateDescription = if (expanded) "展开" else "折叠"
            }
            .clickable(enabled = enabled) { onToggle(group.key) }
            .heightIn(min = 48.dp)
            .padding(start = 6.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .rotate(arrowAngle),
            tint = MaterialTheme.colorScheme.secondary
        )
        Icon(
            if (expanded) Icons.Outlined.FolderOpen else Icons.Outlined.Folder,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp, top = 0.dp, end = 10.dp, bottom = 0.dp)
                .size(21.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                group.name,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // The second line appears only for a non-null, non-blank parent label, so top-level
            // directories render as a single line.
            group.parentLabel?.takeIf { it.isNotBlank() }?.let { path ->
                Text(
                    path,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}

@Composable
/** Renders one session row; opening the session and the pin menu are separate tap targets. */
private fun ConversationThreadRow(
    thread: RemoteThread,
    selected: Boolean,
    pinned: Boolean,
    onOpen: (String) -> Unit,
    onTogglePin: (String) -> Unit,
    indent: Int,
    modifier: Modifier = Modifier
) {
    // The menu flag is keyed by thread id, so a recycled or re-keyed row never opens with another
    // thread's menu already showing.
    var menuOpen by remember(thread.id) { mutableStateOf(false) }
    val indentDp by animateDpAsState(
        targetValue = indent.dp,
        animationSpec = AppMotion.tween(),
        label = "conversation-indent"
    )
    // Unselected rows animate to transparent, so the drawer surface shows through instead of a
    // fill colour.
    val selectionColor by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.secondaryContainer
        } else {
            Color.Transparent
        },
        animationSpec = AppMotion.tween(AppMotion.Quick),
        label = "conversation-selection"
    )
    // The text colour animates with the same quick timing as the background, so the contrast pair
    // changes together.
    val textColor by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.onSecondaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        animationSpec = AppMotion.tween(AppMotion.Quick),
        label = "conversation-selection-text"
    )
    // Padding comes before clip and background, so the highlight pill is inset by the indent and
    // the 12 dp end margin rather than filling the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = indentDp, top = 1.dp, end = 12.dp, bottom = 1.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(selectionColor),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the title area is clickable to open the session, which keeps taps on the menu
        // button from also opening the thread.
        Text(
            thread.title,
            modifier = Modifier
                .weight(1f)
                .testTag("thread:${thread.id}")
                .semantics {
                    contentDescription = "会话 ${thread.title}"
                    // Exposes selection to accessibility on the same node that carries the open
                    // action.
                    this.selected = selected
                }
                .clickable { onOpen(thread.id) }
                .heightIn(min = 48.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        // The Box anchors the dropdown to the menu button, so the menu opens next to it rather
        // than at the row's start.
        Box {
            // 44dp touch slot around a 20dp glyph.
            IconButton(
                onClick = { menuOpen = true },
                modifier = Modifier
                    .testTag("thread-menu:${thread.id}")
                    .size(44.dp)
            ) {
                Icon(
                    Icons.Outlined.MoreVert,
                    contentDescription = "会话选项：${thread.title}",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.secondary
                )
            }
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false }
            ) {
                // The menu closes before the pin callback runs; the label and action follow the
                // pinned flag the row was given, not the thread's own data.
                DropdownMenuItem(
                    text = { Text(if (pinned) "取消固定" else "固定会话") },
                    onClick = {
                        menuOpen = false
                        onTogglePin(thread.id)
                    },
                    modifier = Modifier.testTag("thread-pin:${thread.id}"),
                    leadingIcon = {
                        Icon(
                            Icons.Outlined.PushPin,
                            contentDescription = null
                        )
                    }
                )
            }
        }
    }
}

/** A section title in the drawer ("已固定", "项目"), animated with its list. */
@Composable
private fun LazyItemScope.SectionHeader(text: String) {
    // animateItem takes fade-in, placement and fade-out specs in that order. Passing null as the
    // last one turns off the fade-out, so a header vanishes at once when its section empties.
    Text(
        text,
        Modifier.fillMaxWidth()
            .padding(start = 24.dp, top = 10.dp, end = 20.dp, bottom = 8.dp)
            .animateItem(AppMotion.tween(AppMotion.Quick), AppMotion.settle(), null),
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.labelMedium,
    )
}
