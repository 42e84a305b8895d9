/*
 * Shows one file's diff with 8dp vertical padding as a disclosure body, taking a ColumnScope so it
 * can be invoked from inside a DisclosureContent block.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChangedFileDiffContent(
    private val path: String,
    private val diff: String,
) {
    @Composable
    operator fun invoke(
        disclosureContent: ColumnScope,
    ) {
        FileDiffContent(path, diff, Modifier.padding(vertical = 8.dp))
    }
}
