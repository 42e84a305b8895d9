/*
 * Draws a conversation as a lazy list with a history header as its first item and one item per
 * ConversationRow. The list stays scrolled to the newest row while followLatest is true. Requests
 * to jump to the newest row go through the conflated latestRequests channel and are served one at
 * a time by a single effect, so a burst of new rows leaves at most one pending scroll. Dragging
 * away from the end or loading older turns clears followLatest, and following is turned back on by
 * dragging to the end or by scrollToLatest when asked to re-enter. The follow flag, the
 * initialized flag and the expand choices are recreated whenever historyGeneration changes.
 * FormattedMessage, ActivitySection, WorkDetail and ChangedFiles draw the individual row kinds.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The conversation: a header that loads older turns, then one row per message, work section,
 * changed-files list and older-work marker ([conversationRows]). It follows the newest row until
 * the reader scrolls or opens something.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ConversationTimeline(
    items: List<ChatItem>,
    historyGeneration: Long,
    initialHistoryReady: Boolean,
    historyLoading: Boolean,
    hasMoreHistory: Boolean,
    running: Boolean,
    turnId: String?,
    onLoadOlder: suspend () -> Unit,
    onOpenArtifact: (String) -> Unit,
    onRefresh: () -> Unit,
    onReply: suspend (requestId: String, decision: String, note: String?) -> Unit,
    itemWindows: Map<String, TurnItemsWindow>,
    onLoadTurnItems: suspend (String) -> Unit,
) {
    // Rows are rebuilt only when items, turnId or itemWindows change, not on every recomposition.
    val rows = remember(items, turnId, itemWindows) { conversationRows(items, turnId, itemWindows) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on historyGeneration, so a new history starts out following the newest row;
    // initialized and the three choice maps below reset the same way.
    val followLatest = remember(historyGeneration) { mutableStateOf(true) }
    // Not keyed, so it keeps counting across history generations; loadOlderHistory increments it
    // and it is handed to the scroll action and row content.
    val readingRevision = remember { mutableStateOf(0L) }
    val initialized = remember(historyGeneration) { mutableStateOf(false) }
    // Guards loadOlderHistory against starting a second load while one it launched is still
    // running.
    val fetching = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    // Conflated, so trySend never waits for room and queued scroll requests merge into one.
    val latestRequests = remember { Channel<Unit>(Channel.CONFLATED) }
    val activityChoices = remember(historyGeneration) { mutableStateOf(mapOf<String, Boolean>()) }
    val detailChoices = remember(historyGeneration) { mutableStateOf(mapOf<String, Boolean>()) }
    val expandedTools = remember(historyGeneration) { mutableStateOf(mapOf<String, Boolean>()) }
    var preview by remember { mutableStateOf<ComposerImage?>(null) }
    // These let the long-lived effects and launched loads read the latest values without
    // restarting when those values change.
    val currentRows = rememberUpdatedState(rows)
    val currentReady = rememberUpdatedState(initialHistoryReady)
    val currentLoading = rememberUpdatedState(historyLoading)
    val currentHasMore = rememberUpdatedState(hasMoreHistory)
    val currentLoad = rememberUpdatedState(onLoadOlder)
    val currentMotionEnabled = rememberUpdatedState(appMotionEnabled())
    // The active host is looked up on each call, so errors go to whichever host is active at that
    // moment.
    val onError: (String) -> Unit = { message -> hostManager(context).active().reportError(message) }
    val currentError = rememberUpdatedState(onError)
    // A history image is read from the desktop (the active host's conversation) when tapped.
    val onImage: (List<HistoryImage>, Int, String, String) -> Unit = { images, index, itemTurnId, itemId ->
        val repository = hostManager(context).active()
        val threadId = repository.state.value.threadId
        if (threadId != null) scope.launch {
            // Cancellation is not reported; any other failure is, with its message or a fixed
            // fallback.
            runCatching { preview = repository.readMessageImage(threadId, itemTurnId, itemId, images[index].imageIndex) }
                .onFailure { if (it !is CancellationException) onError(it.message ?: "无法读取图片") }
        }
    }
    val olderRequestedInGesture = remember { mutableStateOf(false) }
    // Restarted with the followLatest holder, which changes with historyGeneration, so the
    // collector writes into the current generation's state.
    LaunchedEffect(listState, followLatest) {
        listState.interactionSource.interactions.collect(
            DragInteractionCollector(latestRequests, olderRequestedInGesture, dragging, readingRevision, followLatest)
        )
    }
    // While the reader drags, the newest row is followed only as long as the list's end is in view.
    LaunchedEffect(listState, followLatest) {
        // Example: dragging while more content lies below sets followLatest to false; dragging
        // with the end in view (canScrollForward false) sets it to true. Nothing changes while no
        // drag is in progress.
        snapshotFlow { dragging.value to listState.canScrollForward }.collect { (drag, more) -> if (drag) followLatest.value = !more }
    }
    // Runs when the row count or the generation changes. An empty list leaves initialized false,
    // and new rows queue a scroll only while following.
    LaunchedEffect(rows.size, historyGeneration) {
        if (rows.isNotEmpty()) {
            initialized.value = true
            if (followLatest.value) latestRequests.trySend(Unit)
        }
    }
    LaunchedEffect(latestRequests) {
        // Only this loop consumes requests, so each scroll finishes before the next request is
        // taken; a fresh action is built per request from the current rows and flags.
        for (request in latestRequests) {
            ScrollToLatestAction(false, listState, currentRows, readingRevision, currentMotionEnabled, dragging, followLatest)()
        }
    }
    val content = ConversationTimelineItemContent(
        rows, onOpenArtifact, onImage, onError, followLatest, running, turnId, activityChoices, detailChoices,
        expandedTools, readingRevision, scope, onLoadTurnItems,
    )
    // Pulling down past the top reloads the newest turns.
    PullToRefreshBox(historyLoading, onRefresh, Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().testTag("conversation-timeline"),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The fixed header occupies list index 0, so row i sits at list index i + 1.
            item(key = "history-header") {
                ConversationTimelineItem(
                    historyLoading, hasMoreHistory, initialized, currentReady, currentLoading, currentHasMore, followLatest,
                    listState, scope, currentLoad, currentRows, currentError, latestRequests, initialHistoryReady, fetching,
                    readingRevision,
                )(this)
            }
            // Stable keys from the rows let the list keep its position and item state when older
            // rows are prepended.
            items(rows.size, key = { rows[it].key }) { index -> content(this, index) }
        }
    }
    // Shown over the timeline; closing it clears preview.
    preview?.let { image -> ComposerImagePreview(image = image, onClose = { preview = null }) }
}

/**
 * Loads the page before the oldest turn shown, unless one is already loading or none is left;
 * reading older turns stops following the newest row.
 */
internal fun loadOlderHistory(
    listState: LazyListState,
    scope: CoroutineScope,
    initialized: MutableState<Boolean>,
    currentReady: State<Boolean>,
    fetching: MutableState<Boolean>,
    currentLoading: State<Boolean>,
    currentHasMore: State<Boolean>,
    followLatest: MutableState<Boolean>,
    readingRevision: MutableState<Long>,
    latestRequests: Channel<Unit>,
    currentLoad: State<suspend () -> Unit>,
    currentRows: State<List<ConversationRow>>,
    currentError: State<(String) -> Unit>,
) {
    // Does nothing until the first history is ready, while a load from here or elsewhere is
    // running, or when no older page remains.
    if (!currentReady.value || fetching.value || currentLoading.value || !currentHasMore.value) return
    // Set before launching, so a second call before the load starts sees fetching and returns.
    fetching.value = true
    // Following stops so that the row-count effect does not scroll to the newest row when the
    // older rows arrive.
    followLatest.value = false
    readingRevision.value++
    scope.launch {
        try {
            currentLoad.value()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failure is reported with its message or a fixed fallback, and is not rethrown.
            currentError.value(error.message ?: "无法加载更早对话")
        } finally {
            // Cleared on every path, including cancellation, so later loads are not blocked.
            fetching.value = false
        }
    }
}

/**
 * Scrolls to the newest row (animated when motion is on) unless the reader is dragging; a manual
 * jump, or [reenterLatest], makes the list follow the newest row again.
 */
internal suspend fun scrollToLatest(
    listState: LazyListState,
    currentRows: State<List<ConversationRow>>,
    readingRevision: MutableState<Long>,
    currentMotionEnabled: State<Boolean>,
    dragging: MutableState<Boolean>,
    followLatest: MutableState<Boolean>,
    reenterLatest: Boolean,
    manualJump: Boolean,
) {
    // Without manualJump, an ongoing drag or a cleared follow flag blocks the scroll; a manual
    // jump scrolls regardless of both.
    if (dragging.value && !manualJump) return
    if (!followLatest.value && !manualJump) return
    // followLatest is set here only when reenterLatest is true.
    if (reenterLatest) followLatest.value = true
    // The row count is the index of the last row because the header takes index 0; for example, 5
    // rows sit at indices 1 to 5 and the scroll targets 5.
    val last = currentRows.value.size
    // Snaps instead of animating when motion is off.
    if (currentMotionEnabled.value) listState.animateScrollToItem(last) else listState.scrollToItem(last)
}

/** A message: the person's (right, with its images) or the agent's answer in markdown. */
@Composable
internal fun FormattedMessage(
    item: ChatItem,
    onArtifact: (String) -> Unit,
    onImage: (List<HistoryImage>, Int, String, String) -> Unit,
    onError: (String) -> Unit,
    followAction: () -> Unit,
) {
    // Only userMessage items count as the person's; every other kind is drawn on the start side as
    // markdown.
    val mine = item.kind == "userMessage"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (mine) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.background,
            modifier = Modifier.widthIn(max = 560.dp).testTag("message:${item.id}"),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                if (item.text.isNotBlank()) {
                    // The person's text is shown verbatim; for other text, tapping an artifact
                    // link calls followAction before opening it.
                    if (mine) Text(item.text) else MarkdownContent(item.text, onArtifact = { followAction(); onArtifact(it) })
                }
                // One chip per image, labelled by its 1-based position. The tap passes the whole
                // list and the index so the preview reads that one image.
                item.images.forEachIndexed { index, _ ->
                    AssistChip(
                        onClick = { followAction(); onImage(item.images, index, item.turnId, item.id) },
                        label = { Text("图片 ${index + 1}") },
                        leadingIcon = { Icon(Icons.Outlined.Image, contentDescription = null) },
                    )
                }
            }
        }
    }
}

/** A turn's work: collapsed to a summary once the answer starts, open while it runs. */
@Composable
internal fun ActivitySection(
    row: ConversationRow.Activity,
    isActiveTurn: Boolean,
    onArtifact: (String) -> Unit,
    userChoice: Boolean?,
    toolsExpanded: Boolean,
    details: Map<String, Boolean>,
    onActivityToggle: (Boolean) -> Unit,
    onDetailToggle: (String, Boolean) -> Unit,
    followAction: () -> Unit,
) {
    // A user's toggle wins. Otherwise the section is open when tools are expanded, or when this is
    // the running turn and the answer has not begun. Example: the running turn with no final
    // answer is open, and once finalAnswerStarted it collapses unless toolsExpanded is set.
    val expanded = userChoice ?: (toolsExpanded || isActiveTurn && !row.finalAnswerStarted)
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { followAction(); onActivityToggle(!expanded) }.testTag("activity:${row.turnId}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DisclosureArrow(expanded, if (expanded) "收起工作记录" else "展开工作记录", Modifier.size(16.dp))
            Text(
                when {
                    // The running label takes priority over the cancelled one.
                    isActiveTurn -> "正在工作…"
                    row.cancelled -> "已停止 · ${row.items.size} 项工作"
                    else -> "${row.items.size} 项工作"
                },
                Modifier.padding(start = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        DisclosureContent(expanded) {
            ActivitySectionItemsContent(row.items, onArtifact, details, followAction, onDetailToggle)(this)
        }
    }
}

/** One step of the work: its title, and when open its command output, tool output or diffs. */
@Composable
internal fun WorkDetail(
    item: ChatItem,
    expanded: Boolean,
    onArtifact: (String) -> Unit,
    onReaderInteraction: () -> Unit,
    onExpandedChange: (Boolean) -> Unit,
) {
    // The title falls back from command to tool name to first path to the kind.
    val title = item.command ?: item.toolName ?: item.paths.firstOrNull() ?: item.kind
    // Tool output status is used when toolData exists; otherwise the command status label is used.
    val status = item.toolData?.let { toolOutputStatus(item, it) } ?: commandStatusLabel(item)
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { onReaderInteraction(); onExpandedChange(!expanded) }.testTag("work:${item.stableKey}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DisclosureArrow(expanded, if (expanded) "收起" else "展开", Modifier.size(16.dp))
            Text(title, Modifier.weight(1f).padding(start = 6.dp), maxLines = 1, style = MaterialTheme.typography.bodySmall)
            Text(status, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
        }
        // Paths are shown as links even while the detail is collapsed.
        item.paths.forEach { path ->
            Row(Modifier.clickable { onReaderInteraction(); onArtifact(path) }.padding(start = 22.dp, top = 4.dp)) {
                WorkDetailPathLabel(path)(this)
            }
        }
        DisclosureContent(expanded) {
            Spacer(Modifier.height(6.dp))
            // fileChange shows its diffs, a non-command item with toolData shows tool output, and
            // everything else shows command output, including commandExecution items that carry
            // toolData.
            when {
                item.kind == "fileChange" -> item.diffs.forEach { (path, diff) -> FileDiffContent(path, diff) }
                item.kind != "commandExecution" && item.toolData != null -> ToolOutputContent(item, item.toolData, onBlockClick = onArtifact)
                else -> CommandOutputContent(item)
            }
        }
    }
}

/** The files a turn changed, each with its diff. */
@Composable
internal fun ChangedFiles(row: ConversationRow.Files, onArtifact: (String) -> Unit, followAction: () -> Unit) {
    // Open by default, and reset to open when the row key changes.
    var expanded by remember(row.key) { mutableStateOf(true) }
    Column(Modifier.fillMaxWidth().testTag("files:${row.turnId}")) {
        Row(Modifier.clickable { followAction(); expanded = !expanded }, verticalAlignment = Alignment.CenterVertically) {
            DisclosureArrow(expanded, if (expanded) "收起修改的文件" else "展开修改的文件", Modifier.size(16.dp))
            Text("修改了 ${row.diffs.size} 个文件", Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
        }
        DisclosureContent(expanded) { ChangedFilesContent(row, followAction, onArtifact)(this) }
    }
}
