/*
 * Downloads a remote artifact chunk by chunk into a local file, with helpers that sanitize names,
 * validate reply fields and hash bytes. downloadArtifactChunks opens a transfer, reads its
 * descriptor, then requests chunks until the declared size is received, reporting progress each
 * time. Around every request it checks both coroutine cancellation and the caller's checkCurrent.
 */
package cn.pridevik.astraremote

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Only the last path segment is kept, so "../a/b?.txt" becomes "b_.txt", while ".." trims to blank
 * and becomes "output".
 */
fun artifactName(name: String): String {
    val baseName = name.substringAfterLast('/').substringAfterLast('\\')
    return baseName
        .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_")
        .take(100)
        .trim()
        .trim('.')
        .ifBlank { "output" }
}

internal fun artifactInteger(reply: JSONObject, field: String): Long {
    val value = reply.opt(field)
    // Only integral boxed values pass; a Double such as 5.0 or a numeric string is rejected.
    require(value is Byte || value is Short || value is Int || value is Long) { "文件元数据 $field 无效" }
    return (value as Number).toLong()
}

internal fun artifactHash(reply: JSONObject, field: String) = reply.getString(field).also {
    // Accepts exactly 64 lowercase hex digits, the form artifactHex produces.
    require(it.matches(Regex("[a-f0-9]{64}"))) { "文件校验信息无效" }
}

fun artifactSha256(bytes: ByteArray) = artifactHex(MessageDigest.getInstance("SHA-256").digest(bytes))

/**
 * Masking avoids sign extension, so byte -1 prints as "ff".
 */
internal fun artifactHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

suspend fun downloadArtifactChunks(
    path: String,
    directory: File,
    request: suspend (method: String, params: JSONObject) -> JSONObject,
    closeTransfer: suspend (transferId: String) -> Unit,
    checkCurrent: () -> Unit,
    onProgress: (ArtifactDownloadProgress) -> Unit = {},
    freeBytes: () -> Long = directory::getUsableSpace,
): Pair<File, String> {
    val cancellation = currentCoroutineContext()
    fun ensureCurrent() {
        cancellation.ensureActive()
        checkCurrent()
    }
    var result: Pair<File, String>? = null
    var activeTransferId: String? = null
    try {
        ensureCurrent()
        val opened = request("artifact.open", JSONObject().put("path", path))
        // Stored before the descriptor is parsed so a bad descriptor still closes the transfer; a
        // malformed id leaves it null and skips closing.
        activeTransferId = opened.optString("transferId").takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) }
        ensureCurrent()
        val descriptor = ArtifactTransferDescriptor.read(opened)
        ArtifactFileReceiver(descriptor, directory, ::ensureCurrent, freeBytes).use { receiver ->
            onProgress(ArtifactDownloadProgress(descriptor.name, 0, descriptor.size))
            // Each request asks for data starting at the current received count, beginning at
            // offset 0.
            while (receiver.received < descriptor.size) {
                ensureCurrent()
                val chunk = request(
                    "artifact.chunk",
                    JSONObject().put("transferId", descriptor.transferId).put("offset", receiver.received),
                )
                ensureCurrent()
                receiver.append(chunk)
                onProgress(ArtifactDownloadProgress(descriptor.name, receiver.received, descriptor.size))
            }
            ensureCurrent()
            result = receiver.finish() to descriptor.mime
        }
    } finally {
        // Release the remote transfer even when cancelled, without waiting forever.
        activeTransferId?.let {
            // runCatching keeps a close failure from replacing the error already propagating.
            withContext(NonCancellable) { withTimeoutOrNull(5_000) { runCatching { closeTransfer(it) } } }
        }
    }
    try {
        ensureCurrent()
        return checkNotNull(result)
    } catch (error: Exception) {
        // The caller is no longer current: discard the finished file.
        result?.first?.delete()
        throw error
    }
}
