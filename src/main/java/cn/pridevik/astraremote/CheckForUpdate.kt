/*
 * Turns the repository's update check into a user message, or stores the whole response as the
 * release when a newer build exists.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun checkForUpdate(
    repository: RemoteRepository,
    updateMessage: MutableState<String?>,
    release: MutableState<JSONObject?>
) {
    val response = repository.checkUpdate()
    if (!response.optBoolean("available")) {
        updateMessage.value = "服务器尚未发布可下载的版本。"
    } else if (response.optInt("versionCode") <= 37) {
        updateMessage.value = "当前已是最新版本（0.1.36）。"
    } else {
        release.value = response
    }
}
