/*
 * Downloads a file from the paired desktop into the app's cache and ties the download to the host,
 * link and session selected when it began. transferArtifact snapshots state, checks the connection
 * and resolves the path. It then either hands off to downloadArtifactChunks when the desktop
 * advertises chunk support, or fetches the whole file in one artifact.get response and replays it
 * locally as chunks through ArtifactFileReceiver. stillSelected compares live state with that
 * snapshot, the transport generation and the link id. checkSelected turns a mismatch into a
 * CancellationException, and a watcher coroutine cancels the job when state stops matching.
 */
package cn.pridevik.astraremote

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Returns the received file paired with a MIME type; in the single-response path the MIME comes
 * from the response or defaults to application/octet-stream.
 */
internal suspend fun RemoteRepository.transferArtifact(
    path: String,
): Pair<File, String> = coroutineScope {
    val selected = state.value
    requireConnection()
    if (!activeHost || !selected.connected || !selected.linked || !selected.desktopOnline ||
        !selected.sharedSession || selected.paused
    ) {
        throw IllegalArgumentException(
            selected.controlHint.ifBlank { "请连接电脑后取回文件" },
        )
    }
    // The generation and link id are captured once, so later checks notice a reconnect or
    // re-pairing even when the state fields look unchanged.
    val generation = transportGeneration.get()
    val linkId = link()?.optString("linkId") ?: throw IOException("请先扫码配对电脑")
    checkSelected(selected, generation, linkId)
    // Paths starting with '/', a "\\" UNC prefix or a drive letter such as C:\ are used as given;
    // any other path is joined to the session cwd with a backslash, so cwd "D:\proj\" and
    // "out.txt" give "D:\proj\out.txt".
    val remotePath =
        if (path.startsWith('/') ||
            path.startsWith("\\\\") ||
            Regex("^[A-Za-z]:[\\\\/].*").matches(path)
        ) {
            path
        } else {
            val cwd = selected.cwd.takeIf(String::isNotBlank)
                ?: throw IOException("请提供电脑端的完整文件路径")
            "${cwd.trimEnd('\\', '/')}\\$path"
        }
    val coroutineJob = currentCoroutineContext().job
    // Publishes this job on the repository; the finally block clears it only while it still points
    // to this job, so a newer download's job is left in place.
    artifactDownloadJob = coroutineJob
    // Cancels the download as soon as the selected host, session or link changes.
    val cancelWatcher = launch {
        // state.collect does not finish on its own, so the watcher runs until the finally block
        // cancels it; without that cancel, coroutineScope would never return.
        state.collect {
            if (!stillSelected(selected, generation, linkId)) {
                coroutineJob.cancel()
            }
        }
    }
    try {
        val outputDir = File(context.cacheDir, "outputs")
        if (selected.capabilities.contains("artifact-chunks-v1")) {
            return@coroutineScope downloadArtifactChunks(
                path = remotePath,
                directory = outputDir,
                request = { method, params -> artifactStep(selected, generation, linkId, method, params) },
                closeTransfer = { transferId -> closeArtifactTransfer(generation, linkId, transferId) },
                checkCurrent = { checkSelected(selected, generation, linkId) },
                onProgress = { downloadProgress ->
                    mutableState.update {
                        it.copy(
                            artifactDownload = downloadProgress
                        )
                    }
                },
            )
        }
        // Desktops without chunk support send the whole file in one response, capped at 4 MiB.
        mutableState.update {
            it.copy(
                artifactDownload =
                ArtifactDownloadProgress(
                    artifactName(path),
                    0,
                    0,
                )
            )
        }
        val value =
            artifactRequest(
                "artifact.get",
                JSONObject().put("path", remotePath),
            ) {
                checkSelected(selected, generation, linkId)
            }
        checkSelected(selected, generation, linkId)
        val base64 = value.getString("base64")
        // Base64 length of a 4 MiB payload.
        if (base64.length > 5_592_408L) {
            throw IllegalArgumentException("请更新电脑插件后取回大于 4 MiB 的文件")
        }
        val bytes = Base64.getDecoder().decode(base64)
        // The length check above only limits the encoded text, so the decoded size is checked
        // against the limit as well.
        if (bytes.size > ArtifactTransferLimits.LEGACY_MAX_BYTES) {
            throw IllegalArgumentException("请更新电脑插件后取回大于 4 MiB 的文件")
        }
        // A synthetic open descriptor with a random transfer id, the full size and a whole-file
        // hash lets the single response go through the same receiver and hash checks as a chunked
        // transfer.
        val descriptor =
            run {
                val id = UUID.randomUUID().toString()
                ArtifactTransferDescriptor.read(
                    JSONObject()
                        .put("operation", "open")
                        .put("transferId", id)
                        .put(
                            "name",
                            value.optString("name", "output")
                        )
                        .put(
                            "mime",
                            value.optString(
                                "mime",
                                "application/octet-stream",
                            )
                        )
                        .put("size", bytes.size)
                        .put("chunkBytes", ArtifactTransferLimits.MAX_CHUNK_BYTES)
                        .put("sha256", artifactSha256(bytes))
                )
            }
        val buffered =
            currentCoroutineContext().let { workerContext ->
                ArtifactFileReceiver(
                    descriptor = descriptor,
                    directory = outputDir,
                    // Rejects late output once the job or the selected session changes.
                    checkCurrent = {
                        workerContext.ensureActive()
                        checkSelected(selected, generation, linkId)
                    },
                )
            }
        buffered.use { receiver ->
            var offset = 0
            // With chunkBytes 4 and 10 bytes, chunks start at offsets 0, 4 and 8 with sizes 4, 4
            // and 2, each with its own hash; an empty file skips the loop and goes straight to
            // finish.
            while (offset < bytes.size) {
                val end =
                    minOf(
                        offset + descriptor.chunkBytes,
                        bytes.size,
                    )
                val block = bytes.copyOfRange(offset, end)
                val chunk =
                    JSONObject()
                        .put("operation", "chunk")
                        .put(
                            "transferId",
                            descriptor.transferId,
                        )
                        .put("offset", offset)
                        .put("size", block.size)
                        .put(
                            "base64",
                            Base64.getEncoder()
                                .encodeToString(block),
                        )
                        .put("sha256", artifactSha256(block))
                receiver.append(chunk)
                offset += block.size
            }
            receiver.finish() to descriptor.mime
        }
    } finally {
        cancelWatcher.cancel()
        if (artifactDownloadJob === coroutineJob) {
            artifactDownloadJob = null
        }
        // Progress is cleared whether the download succeeded, failed or was cancelled.
        mutableState.update { it.copy(artifactDownload = null) }
    }
}

/**
 * True only while the repository is enabled and not disposed, the transport generation is
 * unchanged and the current link carries the same linkId.
 */
internal fun RemoteRepository.sameLink(
    generation: Long,
    linkId: String,
): Boolean {
    return enabled && !disposed && transportGeneration.get() == generation &&
        link()?.optString("linkId") == linkId
}

/**
 * Connection flags are read from the live state, including connectionEnabled, which the entry
 * check does not test; project roots, thread, history generation and shared connection epoch must
 * equal the snapshot's.
 */
internal fun RemoteRepository.stillSelected(
    selected: RemoteState,
    generation: Long,
    linkId: String,
): Boolean {
    val current = state.value
    return activeHost && sameLink(generation, linkId) && current.connected &&
        current.linked && current.desktopOnline && current.sharedSession &&
        !current.paused && current.connectionEnabled &&
        current.projectRoots == selected.projectRoots &&
        current.threadId == selected.threadId &&
        current.historyGeneration == selected.historyGeneration &&
        current.sharedConnectionEpoch == selected.sharedConnectionEpoch
}

internal fun RemoteRepository.checkSelected(
    selected: RemoteState,
    generation: Long,
    linkId: String,
) {
    if (!stillSelected(selected, generation, linkId)) {
        // Throwing CancellationException makes coroutine code treat a changed selection as
        // cancellation rather than as an ordinary failure.
        throw CancellationException(
            "文件所属主机、会话或授权已改变",
        )
    }
}
