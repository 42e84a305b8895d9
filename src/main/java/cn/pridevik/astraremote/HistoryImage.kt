/*
 * Position and optional MIME type of one image in a history entry.
 */
package cn.pridevik.astraremote

data class HistoryImage(
    val imageIndex: Int,
    val mimeType: String? = null,
)
