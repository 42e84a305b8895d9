/*
 * Copies a local file to a document URI on the IO dispatcher, then clears the pending artifact
 * state.
 */
package cn.pridevik.astraremote

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDocument(
    context: Context,
    uri: Uri,
    current: Pair<File, String>,
    artifact: MutableState<Pair<File, String>?>
) {
    withContext(Dispatchers.IO) {
        // A null stream makes error throw, as does a failed copy, so artifact stays set whenever
        // saving fails.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            current.first.inputStream().use { input -> input.copyTo(output) }
        } ?: error("无法保存文件")
    }
    artifact.value = null
}
