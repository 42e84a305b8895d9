/*
 * Composable label for a history row's load-earlier control: a 14dp spinner and loading text while
 * its window loads, otherwise a load prompt.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoadingStatusContent(
    private val row: ConversationRow,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // This cast throws for rows that are not ItemHistory, and it smart-casts row so the text below
    // can read its window.
    if ((row as ConversationRow.ItemHistory).window.loading) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(if (row.window.loading) "正在加载工作记录…" else "加载更早的工作记录")
}
}
