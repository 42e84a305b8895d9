/*
 * Checks an image result sent back by the server before it becomes a ComposerImage. read first
 * confirms that the result belongs to the requested thread, turn, item and index, and bounds the
 * declared byte count. It then checks the data URL length against that count, decodes the Base64
 * strictly, and compares the file signature with the declared MIME type. Every check fails through
 * require, so a bad payload throws IllegalArgumentException rather than returning.
 */
package cn.pridevik.astraremote

import java.util.Base64

import org.json.JSONObject

object MessageImagePayload {
    const val MAX_BYTES = 4 * 1024 * 1024

    fun read(
        result: JSONObject,
        threadId: String,
        turnId: String,
        itemId: String,
        imageIndex: Int
    ): ComposerImage {
        val byteCount = result.opt("byteCount") as? Number
        require(
            imageIndex in 0..HistoryImages.MAX_IMAGE_INDEX &&
                result.optString("threadId") == threadId &&
                result.optString("turnId") == turnId &&
                result.optString("itemId") == itemId &&
                (result.opt("imageIndex") as? Number)?.toDouble() == imageIndex.toDouble()
        ) { "图片所属消息不匹配" }
        require(byteCount != null) { "图片数据不完整" }
        val expectedBytes = byteCount.toLong()
        // Rejects fractional counts: 1.5 truncates to 1, and 1.0 differs from 1.5, so the check
        // fails.
        require(byteCount.toDouble() == expectedBytes.toDouble() && expectedBytes in 1..MAX_BYTES) {
            "图片超过 4 MiB，无法预览"
        }

        val mimeType = result.getString("mimeType")
        require(mimeType in supported) { "此图片格式暂不支持预览" }
        val dataUrl = result.getString("dataUrl")
        val dataUrlPrefix = "data:$mimeType;base64,"
        // Padded Base64 length for the declared byte count
        val encodedLength = ((expectedBytes + 2) / 3) * 4
        // For 5 bytes the length after the prefix must be ((5 + 2) / 3) * 4 = 8 characters.
        require(dataUrl.startsWith(dataUrlPrefix) && dataUrl.length.toLong() == dataUrlPrefix.length + encodedLength) {
            "图片数据不完整"
        }
        val base64 = dataUrl.substring(dataUrlPrefix.length)
        val bytes = Base64.getDecoder().decode(base64)
        // Re-encoding must reproduce the payload exactly, rejecting non-canonical Base64
        require(bytes.size.toLong() == expectedBytes && Base64.getEncoder().encodeToString(bytes) == base64) {
            "图片数据不完整"
        }
        // detectMime gives null for an unknown signature, and null never equals a supported type.
        require(detectMime(bytes) == mimeType) { "图片格式与内容不匹配" }
        return ComposerImage(
            id = "$threadId:$turnId:$itemId:$imageIndex",
            dataUrl = dataUrl,
            byteCount = bytes.size
        )
    }

    private val supported = setOf("image/jpeg", "image/png", "image/webp", "image/gif")

    private fun begins(bytes: ByteArray, vararg signature: Int) =
        bytes.size >= signature.size && signature.indices.all { (bytes[it].toInt() and 0xff) == signature[it] }

    private fun text(bytes: ByteArray, start: Int, end: Int) =
        if (bytes.size >= end) bytes.copyOfRange(start, end).toString(Charsets.US_ASCII) else ""

    private fun detectMime(bytes: ByteArray) = when {
        begins(bytes, 0xff, 0xd8, 0xff) -> "image/jpeg"
        begins(bytes, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
        // text returns an empty string when the array is too short, so inputs under 12 bytes
        // cannot match WebP.
        text(bytes, 0, 4) == "RIFF" && text(bytes, 8, 12) == "WEBP" -> "image/webp"
        text(bytes, 0, 6) in setOf("GIF87a", "GIF89a") -> "image/gif"
        else -> null
    }
}
