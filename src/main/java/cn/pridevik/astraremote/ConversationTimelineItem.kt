/*
 * Renders the status header at the top of the conversation list. It shows a spinner while history
 * loads, a load-older button while more history exists, or an end-of-history label once the first
 * history load is done. Plain flags choose the branch when the item is built, but fetching is read
 * from state, so the header recomposes when a fetch starts or ends. The button passes all the
 * shared list and loading state to loadOlderHistory.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Mixes plain snapshot flags with live state holders. The State and MutableState fields are passed
 * on as holders, so code run later reads their values at that time, not when the item was built.
 */
internal class ConversationTimelineItem(
    private val historyLoading: Boolean,
    private val hasMoreHistory: Boolean,
    private val initialized: MutableState<Boolean>,
    private val currentReady: State<Boolean>,
    private val currentLoading: State<Boolean>,
    private val currentHasMore: State<Boolean>,
    private val followLatest: MutableState<Boolean>,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val currentLoad: State<suspend () -> Unit>,
    private val currentRows: State<List<ConversationRow>>,
    private val currentError: State<(String) -> Unit>,
    private val latestRequests: Channel<Unit>,
    private val initialHistoryReady: Boolean,
    private val fetching: MutableState<Boolean>,
    private val readingRevision: MutableState<Long>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Reserves at least 36dp of height and centers the content. When no branch below matches,
        // the box stays empty but keeps that height.
        Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Loading takes priority over the button: the button is hidden whenever the caller
                // reports history loading or a fetch is in progress.
                if (historyLoading || fetching.value) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        // The label depends on whether the first history load has finished. Before
                        // it, the message refers to the latest three turns; after it, to earlier
                        // conversation.
                        Text(
                            text = if (initialHistoryReady) "加载更早的对话…" else "加载最近三轮对话…",
                            modifier = Modifier.padding(start = 9.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else if (hasMoreHistory) {
                    // The click lambda is rebuilt only when one of these keys changes identity.
                    // fetching and readingRevision are also passed to loadOlderHistory but are not
                    // keys, so a change to them does not cause a rebuild.
                    val onLoadOlder = remember(
                        listState,
                        scope,
                        initialized,
                        currentReady,
                        currentLoading,
                        currentHasMore,
                        followLatest,
                        currentLoad,
                        currentRows,
                        currentError,
                        latestRequests,
                    ) {
                        {
                            loadOlderHistory(
                                listState,
                                scope,
                                initialized,
                                currentReady,
                                fetching,
                                currentLoading,
                                currentHasMore,
                                followLatest,
                                readingRevision,
                                latestRequests,
                                currentLoad,
                                currentRows,
                                currentError,
                            )
                        }
                    }
                    // The load_older test tag lets UI tests find this button.
                    TextButton(
                        onClick = onLoadOlder,
                        modifier = Modifier.testTag("load_older"),
                    ) { Text("加载更早对话", style = MaterialTheme.typography.labelSmall) }
                } else if (initialHistoryReady) {
                    // Reached only when nothing is loading and no more history exists. Before the
                    // first load finishes, this branch is skipped and the box stays empty.
                    Text(
                        text = "已到会话开头",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
    }
}
