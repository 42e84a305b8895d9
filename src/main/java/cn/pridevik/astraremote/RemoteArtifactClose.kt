/*
 * Asks the host to close a file transfer, only while the link generation and pair id still match.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun RemoteRepository.closeArtifactTransfer(
    generation: Long, pairId: String, transferId: String
) {
    // The lambda repeats this check and throws cancellation instead.
    if (!sameLink(generation, pairId)) return
    artifactRequest("artifact.close", JSONObject().put("transferId", transferId)) {
        if (!sameLink(generation, pairId)) throw CancellationException("文件配对已改变")
    }
}
