/*
 * Renders one conversation timeline row, picked by index, by dispatching on its ConversationRow
 * variant to the matching composable. The callbacks and MutableState holders given to the
 * constructor are shared by every row. Per-row actions are wrapped in objects built from those
 * holders and remembered, so each one is reused across recompositions until one of its keys
 * changes. Activity choices and tool expansion are looked up by the row's turn id, so rows of the
 * same turn read the same entries.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope

/**
 * One instance serves the whole list and is invoked per lazy item; writes made through the shared
 * map holders are seen by every row that reads them.
 */
class ConversationTimelineItemContent(
    private val items: List<ConversationRow>,
    private val onArtifact: (String) -> Unit,
    private val onImage: (List<HistoryImage>, Int, String, String) -> Unit,
    private val onError: (String) -> Unit,
    private val followLatest: MutableState<Boolean>,
    private val running: Boolean,
    private val activeTurnId: String?,
    private val activityChoices: MutableState<Map<String, Boolean>>,
    private val detailChoices: MutableState<Map<String, Boolean>>,
    private val expandedTools: MutableState<Map<String, Boolean>>,
    private val readingRevision: MutableState<Long>,
    private val scope: CoroutineScope,
    private val onLoadTurnItems: suspend (turnId: String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val row: ConversationRow = items[index]
        when (row) {
            is ConversationRow.Message -> {
                // Keyed only on the followLatest holder, so the same action object survives
                // recompositions until that holder itself is replaced.
                val followAction = remember(followLatest) {
                    FollowLatestReset(
                        readingRevision,
                        followLatest
                    )
                }
                FormattedMessage(
                    row.item,
                    onArtifact,
                    onImage,
                    onError,
                    followAction
                )
            }

            is ConversationRow.Activity -> {
                // The activity is live only while this turn is the one currently running.
                val isActiveTurn = running && row.turnId == activeTurnId
                // Null when no choice is stored for this turn, and it is passed on unchanged.
                val userChoice = activityChoices.value[row.turnId]
                // A missing entry counts as collapsed, because only an explicit true expands the
                // tools.
                val toolsExpanded = expandedTools.value[row.turnId] == true
                // The whole detail map is passed on because no single key is looked up here.
                val details = detailChoices.value
                val onActivityToggle = remember(activityChoices, row) {
                    ActivityChoiceToggle(
                        row,
                        activityChoices
                    )
                }
                // Rebuilt whenever the row changes, so the toggle always captures the current row.
                val onDetailToggle = remember(detailChoices, expandedTools, row) {
                    DetailChoiceToggle(
                        row,
                        detailChoices,
                        expandedTools
                    )
                }
                val followAction = remember(followLatest) {
                    FollowLatestReset(
                        readingRevision,
                        followLatest
                    )
                }
                ActivitySection(
                    row,
                    isActiveTurn,
                    onArtifact,
                    userChoice,
                    toolsExpanded,
                    details,
                    onActivityToggle,
                    onDetailToggle,
                    followAction
                )
            }

            is ConversationRow.Files -> {
                val followAction = remember(followLatest) {
                    FollowLatestReset(
                        readingRevision,
                        followLatest
                    )
                }
                ChangedFiles(
                    row,
                    onArtifact,
                    followAction
                )
            }

            is ConversationRow.ItemHistory -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Every captured input except readingRevision is a key, so a new row or
                    // callback yields a fresh action bound to it.
                    val loadAction = remember(followLatest, scope, onLoadTurnItems, row, onError) {
                        LoadEarlierAction(
                            scope,
                            readingRevision,
                            followLatest,
                            onLoadTurnItems,
                            row,
                            onError
                        )
                    }
                    // Disabled while the row's window is loading, so it cannot be tapped again
                    // until that flag clears; for turn id "t7" the test tag is
                    // "load_turn_items:t7".
                    TextButton(
                        onClick = loadAction,
                        modifier = Modifier.testTag("load_turn_items:${row.turnId}"),
                        enabled = !row.window.loading
                    ) {
                        // The label is built from the row and drawn inside the button's RowScope.
                        LoadingStatusContent(row)(this)
                    }
                }
            }
        }
    }
}
