/*
 * Streams one artifact transfer into a uniquely named .part file. Before each chunk is written,
 * its identity, position, length, Base64 form and SHA-256 are checked, and the chunk also feeds a
 * running SHA-256 of the whole file. finish checks the total size and whole-file hash, syncs the
 * file to storage and atomically renames it to a prefix-plus-name file returned to the caller.
 * checkCurrent runs around each side effect, so anything it throws aborts the transfer, and close
 * deletes whatever was not committed.
 */
package cn.pridevik.astraremote

import org.json.JSONObject
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64

class ArtifactFileReceiver(
    private val descriptor: ArtifactTransferDescriptor,
    directory: java.io.File,
    private val checkCurrent: () -> Unit = {},
    freeBytes: () -> Long = { directory.usableSpace }
) : AutoCloseable {
    private val partial: java.io.File
    private val completed: java.io.File
    private val stream: java.io.FileOutputStream
    private val digest = MessageDigest.getInstance("SHA-256")
    var received = 0L
        private set
    private var closed = false
    private var committed = false

    init {
        checkCurrent()
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalArgumentException("无法创建文件缓存")
        // Requires room for the full file plus DISK_RESERVE_BYTES before anything is created.
        if (freeBytes() < descriptor.size + ArtifactTransferLimits.DISK_RESERVE_BYTES) throw IllegalArgumentException("手机可用空间不足")
        val prefix = java.util.UUID.randomUUID().toString()
        partial = java.io.File(directory, "$prefix.part")
        // The random prefix keeps two receipts of the same name from colliding.
        completed = java.io.File(directory, "$prefix-${descriptor.name}")
        if (!partial.createNewFile()) throw IllegalArgumentException("无法创建文件缓存")
        // If the stream cannot be opened, the empty part file is removed before rethrowing.
        try { stream = java.io.FileOutputStream(partial) } catch (error: Exception) { partial.delete(); throw error }
    }

    fun append(reply: JSONObject) {
        if (closed || committed) throw IllegalStateException("文件传输已关闭")
        checkCurrent()
        require(reply.optString("operation") == "chunk" && reply.optString("transferId") == descriptor.transferId) { "文件分块身份不匹配" }
        val offset = artifactInteger(reply, "offset")
        val size = artifactInteger(reply, "size")
        // Each chunk must be a full chunkBytes or the final remainder. With size 10000 and
        // chunkBytes 4096, after 8192 bytes the next chunk must be 1808. Once everything has
        // arrived, expected is 0, so further chunks fail.
        val expected = minOf(descriptor.chunkBytes.toLong(), descriptor.size - received)
        require(expected > 0 && offset == received && size == expected) { "文件分块不完整或顺序错误" }
        val encoded = reply.getString("base64")
        // Padded Base64 length: 1808 bytes need ceil(1808/3)=603 groups, so 2412 characters.
        val encodedLength = ((size + 2) / 3) * 4
        require(encoded.length.toLong() == encodedLength && encoded.matches(Regex("[A-Za-z0-9+/]*={0,2}"))) { "文件分块编码无效" }
        val bytes = Base64.getDecoder().decode(encoded)
        // Re-encoding must reproduce the text exactly, which rejects non-canonical encodings that
        // decode to the same bytes.
        require(bytes.size.toLong() == size && Base64.getEncoder().encodeToString(bytes) == encoded) { "文件分块编码无效" }
        require(artifactSha256(bytes) == artifactHash(reply, "sha256")) { "文件分块校验失败" }
        // Checked again after verification, so nothing is written for a transfer that went stale
        // meanwhile.
        checkCurrent()
        stream.write(bytes)
        digest.update(bytes)
        received += size
    }

    fun finish(): java.io.File {
        if (closed || committed) throw IllegalStateException("文件传输已关闭")
        checkCurrent()
        require(received == descriptor.size) { "文件传输不完整" }
        require(artifactHex(digest.digest()) == descriptor.sha256) { "文件完整性校验失败" }
        stream.flush()
        // Forces the data to storage before the rename makes the file visible under its final
        // name.
        stream.fd.sync()
        stream.close()
        closed = true
        checkCurrent()
        try {
            Files.move(partial.toPath(), completed.toPath(), StandardCopyOption.ATOMIC_MOVE)
            // A failure here or in the move leaves committed false, so the finally block deletes
            // both files.
            checkCurrent()
            committed = true
            return completed
        } finally {
            if (!committed) {
                partial.delete()
                completed.delete()
            }
        }
    }

    override fun close() {
        if (!closed) {
            closed = true
            runCatching { stream.close() }
        }
        // After a commit the part file has already been moved away, so this delete only matters
        // for unfinished transfers.
        partial.delete()
        if (!committed) completed.delete()
    }
}
