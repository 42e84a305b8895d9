/*
 * Lists each changed file of a Files conversation row as a header with a disclosure arrow, the
 * bare file name and an open-file button, followed by that file's diff when expanded. Each file's
 * expanded flag lives in rememberSaveable state keyed by the row key and path. It survives
 * recomposition and saved-state restore, and resets to collapsed if either input changes. Tapping
 * the header calls onReaderInteraction and then flips the flag. The button hands the full path to
 * onArtifact, and ChangedFileDiffContent draws the diff inside DisclosureContent.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ChangedFilesContent(
    private val row: ConversationRow.Files,
    private val onReaderInteraction: () -> Unit,
    private val onArtifact: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        disclosureContent: ColumnScope,
    ) {
        // Files appear in the iteration order of row.diffs, one header plus an optional diff body
        // per entry.
        for (entry in row.diffs.entries) {
            val path = entry.key
            val diff = entry.value
            // Keying by path ties each file's composition, including its saved expansion flag, to
            // the file rather than to its list position, so reordering diffs keeps each flag with
            // its file.
            key(path) {
                val expanded = rememberSaveable(row.key, path) { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                onReaderInteraction()
                                setExpanded(expanded, !isExpanded(expanded))
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DisclosureArrow(
                            expanded = isExpanded(expanded),
                            contentDescription = if (isExpanded(expanded)) "收起文件差异" else "展开文件差异",
                            modifier = Modifier.size(16.dp),
                        )
                        // Only the file name is shown, for both '/' and '\' separated paths
                        Text(
                            path.substringAfterLast('/').substringAfterLast('\\'),
                            modifier = Modifier.padding(start = 6.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The button sits outside the clickable header, so opening a file neither
                    // toggles expansion nor calls onReaderInteraction.
                    IconButton(
                        onClick = { onArtifact(path) },
                        content = {
                            Icon(
                                imageVector = Icons.Filled.Info,
                                contentDescription = "打开文件",
                            )
                        },
                    )
                }
                DisclosureContent(isExpanded(expanded)) {
                    ChangedFileDiffContent(path, diff)(this)
                }
            }
        }
    }

    /**
     * Reading and writing the MutableState value here makes every composable that read it
     * recompose after a toggle.
     */
    private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

    private fun setExpanded(
        state: MutableState<Boolean>,
        value: Boolean,
    ) {
        state.value = value
    }
}
