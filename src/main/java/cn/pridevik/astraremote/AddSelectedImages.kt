/*
 * Adds picked images to a composer draft, refusing picks that would take the destination past four
 * images; failures go to repository.reportError, and the target's loading key is always cleared.
 */
package cn.pridevik.astraremote

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun addSelectedImages(
    target: String,
    uris: List<Uri>,
    context: Context,
    repository: RemoteRepository,
    drafts: MutableState<ComposerDrafts>,
    imageLoadingKeys: MutableState<Set<String>>
) {
    try {
        // Counts the images already at imageDestination(target) plus the new picks, so 3 existing
        // + 2 picked = 5 fails before any image is read.
        require(drafts.value.images(drafts.value.imageDestination(target)).size + uris.size <= 4) {
            "最多添加 4 张图片"
        }
        val images = readSelectedImages(context, uris)
        drafts.value = drafts.value.addImages(target, images)
    } catch (error: CancellationException) {
        // Rethrown so cancelling the coroutine is not reported as an error.
        throw error
    } catch (error: Exception) {
        repository.reportError(error.message ?: "无法添加图片")
    } finally {
        // Runs after success, failure or cancellation, so target never stays marked as loading.
        imageLoadingKeys.value = imageLoadingKeys.value - target
    }
}
