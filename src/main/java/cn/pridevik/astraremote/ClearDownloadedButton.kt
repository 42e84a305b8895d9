/*
 * Composable "later" button that dismisses a downloaded update by setting the shared file state to
 * null, reusing one remembered click lambda across recompositions.
 */
package cn.pridevik.astraremote

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

@Composable
internal fun ClearDownloadedButton(downloaded: MutableState<File?>) {
    val onClick = remember { { downloaded.value = null } }
    TextButton(
        onClick = onClick,
        content = { Text("稍后") }
    )
}
