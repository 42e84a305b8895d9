/*
 * Draws a small download icon followed by the final segment of a path, clipped to one line with an
 * ellipsis.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class WorkDetailPathLabel(
    private val path: String
) {
    /**
     * Both the icon and the text are emitted into the caller's row. For "C:\work/out\report.pdf",
     * cutting after the last '/' gives "out\report.pdf", and cutting after the last '\' then gives
     * "report.pdf". A path with neither separator is shown whole.
     */
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        Icon(
            imageVector = Icons.Outlined.FileDownload,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        // Show only the file name, for both '/' and '\' separated paths.
        Text(
            text = path.substringAfterLast('/')
                .substringAfterLast('\\'),
            modifier = Modifier.padding(start = 6.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
