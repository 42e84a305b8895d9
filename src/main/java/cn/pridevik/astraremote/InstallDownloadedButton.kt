/*
 * Composable install button for a downloaded APK that runs installUpdate on click. It clears the
 * shared downloaded-file state only when installUpdate returns true, and reports any thrown error
 * to the repository. The click lambda is rebuilt only when the context, file or repository
 * changes.
 */
package cn.pridevik.astraremote

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

@Composable
internal fun InstallDownloadedButton(
    context: Context,
    apk: File,
    repo: RemoteRepository,
    downloaded: MutableState<File?>
) {
    val onClick =
        remember(context, apk, repo) {
            {
                runCatching {
                    if (installUpdate(context, apk)) {
                        downloaded.value = null
                    }
                }.onFailure {
                    repo.reportError(it.message ?: "无法启动安装程序")
                }
                // This returns Unit so the lambda's type is () -> Unit rather than the Result from
                // runCatching, matching TextButton's onClick.
                Unit
            }
        }
    TextButton(
        onClick = onClick,
        content = { Text("安装") }
    )
}
