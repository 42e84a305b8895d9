/*
 * Extracts image references from a history content array and merges two such lists. parse gives
 * each image an index in 0..127 and a MIME type from a known set, then sorts by index without
 * duplicates. merge lays the preferred list over the fallback.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

object HistoryImages {
    const val MAX_IMAGE_INDEX = 127

    private val imageTypes = setOf("image", "localImage")
    private val knownMimeTypes = setOf("image/jpeg", "image/png", "image/webp", "image/gif", "image/bmp")

    fun isImage(value: JSONObject): Boolean = value.optString("type") in imageTypes

    fun parse(content: JSONArray?): List<HistoryImage> {
        content ?: return emptyList()
        var sequence = 0
        return (0 until content.length()).mapNotNull { position ->
            val item = content.optJSONObject(position) ?: return@mapNotNull null
            if (!isImage(item)) return@mapNotNull null
            // Every image item uses a sequence number even when it has an explicit index, so the
            // third image without imageIndex gets 2.
            val published = sequence++
            val index = if (item.has("imageIndex")) {
                // An explicit index must be a whole number in range; 3.5 or 200 drops the item
                // rather than using the sequence number.
                val number = item.opt("imageIndex") as? Number ?: return@mapNotNull null
                number.toInt()
                    .takeIf { it in 0..MAX_IMAGE_INDEX && number.toDouble() == it.toDouble() }
                    ?: return@mapNotNull null
            } else {
                published
            }
            if (index > MAX_IMAGE_INDEX) return@mapNotNull null
            val statedMimeType = item.optString("mimeType").takeIf { it in knownMimeTypes }
            // For a data URL such as data:image/png;base64,... the type is the text between
            // "data:" and the first semicolon.
            val dataMimeType = item.optString("url")
                .takeIf { it.startsWith("data:image/") }
                ?.substringBefore(';')
                ?.removePrefix("data:")
                ?.takeIf { it in knownMimeTypes }
            // A stated mimeType wins over the data URL type; distinctBy then keeps only the first
            // item for a repeated index.
            HistoryImage(index, statedMimeType ?: dataMimeType)
        }.distinctBy { it.imageIndex }.sortedBy { it.imageIndex }
    }

    /**
     * A preferred entry replaces the fallback entry with the same index but inherits its MIME type
     * when it has none.
     */
    fun merge(preferred: List<HistoryImage>, fallback: List<HistoryImage>): List<HistoryImage> =
        fallback.associateBy { it.imageIndex }.toMutableMap().apply {
            preferred.forEach { image ->
                this[image.imageIndex] = image.copy(
                    mimeType = image.mimeType ?: this[image.imageIndex]?.mimeType,
                )
            }
        }.values.sortedBy { it.imageIndex }
}
