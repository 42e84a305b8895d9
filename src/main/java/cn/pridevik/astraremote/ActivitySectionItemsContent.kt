/*
 * Renders chat items inside a disclosure's column, each wrapped in key(stableKey) and preceded by
 * a 12dp spacer. Items of kind agentMessage or plan render as Markdown. Every other kind renders
 * as a collapsible work detail whose expanded flag comes from detailChoices and whose changes go
 * back through onDetailChoice, so the caller owns that state.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ActivitySectionItemsContent(
    private val visibleItems: List<ChatItem>,
    private val onArtifact: (String) -> Unit,
    private val detailChoices: Map<String, Boolean>,
    private val onReaderInteraction: () -> Unit,
    private val onDetailChoice: (String, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(
        disclosureContent: ColumnScope,
    ) {
        for (item in visibleItems) {
            key(item.stableKey) {
                Spacer(modifier = Modifier.height(12.dp))
                if (item.kind in setOf("agentMessage", "plan")) {
                    MarkdownContent(item.text, onArtifact = onArtifact)
                } else {
                    // A key missing from detailChoices reads as null, which is not true, so a
                    // detail starts collapsed until a choice is recorded.
                    val expanded = detailChoices[item.stableKey] == true
                    WorkDetail(
                        item = item,
                        expanded = expanded,
                        onArtifact = onArtifact,
                        onReaderInteraction = onReaderInteraction,
                        onExpandedChange = { onDetailChoice(item.stableKey, it) },
                    )
                }
            }
        }
    }
}
