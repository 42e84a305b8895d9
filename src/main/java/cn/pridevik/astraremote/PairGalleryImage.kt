package cn.pridevik.astraremote

import android.content.Context
import android.net.Uri

/**
 * Pairs using whatever readQrImage extracts from the chosen image URI.
 */
internal suspend fun pairGalleryImage(repository: RemoteRepository, context: Context, uri: Uri) {
    repository.pair(readQrImage(context, uri))
}
