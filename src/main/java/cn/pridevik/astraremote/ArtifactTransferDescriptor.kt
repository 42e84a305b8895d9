/*
 * Builds a checked transfer description from a JSON reply to an open request. A wrong operation,
 * bad id, or size or chunk value outside ArtifactTransferLimits throws IllegalArgumentException,
 * while a bad mime quietly falls back to a default.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class ArtifactTransferDescriptor(
    val transferId: String,
    val name: String,
    val mime: String,
    val size: Long,
    val chunkBytes: Int,
    val sha256: String,
) {
    companion object {
        fun read(reply: JSONObject): ArtifactTransferDescriptor {
            require(reply.optString("operation") == "open") { "电脑返回了错误的文件操作" }
            val transferId = reply.getString("transferId")
            // Ids of 1 to 128 letters, digits, underscores or hyphens pass, so an empty or
            // 129-character id fails.
            require(transferId.matches(Regex("[A-Za-z0-9_-]{1,128}"))) { "文件传输身份无效" }
            val size = artifactInteger(reply, "size")
            require(size in 0..ArtifactTransferLimits.MAX_FILE_BYTES) { "文件超过 512 MiB" }
            val chunkBytes = artifactInteger(reply, "chunkBytes")
            // The 1 to 1 MiB range check makes the later toInt narrowing exact.
            require(chunkBytes in 1..ArtifactTransferLimits.MAX_CHUNK_BYTES) { "文件分块大小无效" }
            val sha256 = artifactHash(reply, "sha256")
            // A missing or malformed type, e.g. "text plain" with no slash, becomes
            // application/octet-stream.
            val mime = reply.optString("mime", "application/octet-stream")
                .takeIf { it.matches(Regex("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")) }
                ?: "application/octet-stream"
            return ArtifactTransferDescriptor(
                transferId = transferId,
                name = artifactName(reply.optString("name", "output")),
                mime = mime,
                size = size,
                chunkBytes = chunkBytes.toInt(),
                sha256 = sha256,
            )
        }
    }
}
