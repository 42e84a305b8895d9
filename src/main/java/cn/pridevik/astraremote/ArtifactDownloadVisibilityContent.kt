/*
 * Draws a download strip: a row with the file name, an optional percentage and a cancel button,
 * and a progress bar below it. The download comes from the remote state, or from the caller-held
 * last download when the state has none. Nothing is drawn if both are null. The bar shows real
 * progress when the size is known; otherwise it either animates or shows a fixed partial bar,
 * depending on motionEnabled. Cancelling goes to the repository and is possible only while the
 * state itself still holds a download.
 */
package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * lastDownload is only read here, so whoever writes it decides what stays on screen after the
 * state's download clears.
 */
@Composable
internal fun AnimatedVisibilityScope.ArtifactDownloadVisibilityContent(
    state: State<RemoteState>,
    lastDownload: MutableState<ArtifactDownloadProgress?>,
    motionEnabled: Boolean,
    repo: RemoteRepository
) {
    // Falls back to the last known download when none is active
    val artifactDownloadProgress = state.value.artifactDownload
        ?: lastDownload.value
    if (artifactDownloadProgress != null) {
        Surface(
            color = MaterialTheme.colorScheme.surfaceContainer
        ) {
            val modifier = Modifier.fillMaxWidth()
            Column(
                modifier = modifier.padding(
                    start = 16.dp,
                    end = 8.dp,
                    bottom = 8.dp
                )
            ) {
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 lets the name fill the leftover width and cut off on one line, so
                    // the percentage and the button keep their place.
                    Text(
                        text = artifactDownloadProgress.name,
                        modifier = Modifier.weight(1.0f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (artifactDownloadProgress.size > 0L) {
                        // toInt truncates rather than rounds, so a fraction of 0.457 shows as 45%.
                        Text(
                            text = "${(artifactDownloadProgress.fraction * 100).toInt()}%",
                            modifier = Modifier.padding(horizontal = 8.dp),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // While the row shows the fallback download, the button is still drawn but
                    // disabled, since the state holds no active download to cancel.
                    IconButton(
                        onClick = repo::cancelArtifactDownload,
                        enabled = state.value.artifactDownload != null
                    ) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
                // A size of zero or less means the total is unknown, so no fraction is drawn; the
                // same check hides the percentage text above.
                if (artifactDownloadProgress.size > 0L) {
                    LinearProgressIndicator(
                        progress = { artifactDownloadProgress.fraction },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else if (motionEnabled) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    // Static partial bar when motion is disabled
                    LinearProgressIndicator(
                        progress = { 0.15f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
