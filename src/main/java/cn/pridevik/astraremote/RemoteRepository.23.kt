package cn.pridevik.astraremote

import android.content.Context
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class RemoteRepository(
    private val context: Context,
    private val scope: CoroutineScope
) {
    private val mutableState = MutableStateFlow(RemoteState())
    private val state: StateFlow<RemoteState> = mutableState.asStateFlow()
    private val data = JSONObject()
    private val lock = Any()
    private val approvalStateLock = Any()
    private val messageImages = LinkedHashMap<String, ComposerImage>()
    private val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    @Volatile
    private var artifactDownloadJob: Job? = null

    suspend fun answerApproval(item: Approval, result: JSONObject) {
        if (!state.value.canCreateThread) {
            require(false) { "电脑共享连接不可用，请恢复连接后再处理审批" }
        }
        val approvalId = item.id.toString()
        val liveApproval = state.value.approvals.firstOrNull { it.id.toString() == approvalId }
        // The answer is refused unless the live approval has the same method and params, so a
        // reply never goes to a request that changed after it was shown.
        require(liveApproval != null && liveApproval.method == item.method &&
            liveApproval.params.toString() == item.params.toString()) {
            "问题或审批状态已变化，请重新查看"
        }
        if (UserQuestions.isQuestion(item.method)) {
            val liveQuestion = UserQuestions.parse(liveApproval)
            check(liveQuestion != null) { "问题暂不可用，请在电脑上处理" }
            UserQuestions.validateResponse(liveQuestion, result)
        }
        // The uncertainty mark is saved before the id joins respondingApprovalIds, so a restart
        // during send still sees the approval as possibly delivered.
        require(approvalId !in state.value.respondingApprovalIds) { "此审批回答已发送，正在等待电脑确认" }
        save {
            ApprovalPersistence.markUncertain(it, approvalId)
            if (UserQuestions.isQuestion(item.method)) ApprovalPersistence.rememberQuestionSubmission(it, approvalId)
        }
        mutableState.update {
            it.copy(respondingApprovalIds = it.respondingApprovalIds + approvalId)
        }
        try {
            send(
                JSONObject().put("type", "approval.response")
                    .put("id", item.id)
                    .put("result", result)
            )
        } catch (error: DeliveryUncertainException) {
            wake.trySend(Unit)
            requestWatchRecovery()
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            save { ApprovalPersistence.responseError(it, approvalId, "rejected_before_delivery") }
            // Persisted responding ids are merged back in so that other approvals still awaiting
            // confirmation stay marked after this one is removed.
            val responding = synchronized(lock) { ApprovalPersistence.respondingIds(data) }
            mutableState.update {
                it.copy(respondingApprovalIds = (it.respondingApprovalIds - approvalId) + responding)
            }
            throw error
        }
    }

    suspend fun readMessageImage(
        threadId: String,
        turnId: String,
        itemId: String,
        imageIndex: Int
    ): ComposerImage {
        val snapshot = state.value
        require(snapshot.threadId == threadId && snapshot.linked && snapshot.desktopOnline) {
            "请连接电脑后重新打开图片"
        }
        require("image-history" in snapshot.capabilities) { "请更新电脑插件后查看历史图片" }
        require(imageIndex >= 0 && turnId.isNotBlank() && itemId.isNotBlank()) { "图片所属消息不可用" }
        val currentLinkId = link()?.optString("linkId") ?: throw IOException("配对已断开")
        // The key includes the link id, so cached images from an earlier pairing are never
        // returned after re-pairing with a different link.
        val cacheKey = "$currentLinkId:$threadId:$turnId:$itemId:$imageIndex"
        // A cached hit is returned only while the same thread, history generation, project roots
        // and link are still current; otherwise the image is read again.
        synchronized(messageImages) { messageImages[cacheKey] }?.let { cached ->
            if (stillSelected(threadId, snapshot, currentLinkId)) return cached
        }
        val raw = rpc(
            "thread/image/read",
            JSONObject()
                .put("threadId", threadId)
                .put("turnId", turnId)
                .put("itemId", itemId)
                .put("imageIndex", imageIndex)
        )
        // The RPC can finish after the user switches thread or the link changes, so the result is
        // dropped instead of being decoded for a stale view.
        if (!stillSelected(threadId, snapshot, currentLinkId)) throw CancellationException("图片所属会话已切换")
        val image = withContext(Dispatchers.Default) {
            loadMessageImage(raw, threadId, turnId, itemId, imageIndex)
        }
        // The link and selection are checked again under approvalStateLock, so an image decoded
        // for a thread or link that has since changed is never put into the cache.
        synchronized(approvalStateLock) {
            if (!stillSelected(threadId, snapshot, currentLinkId)) throw CancellationException("图片所属会话已切换")
            synchronized(messageImages) {
                messageImages[cacheKey] = image
                // Drop the oldest entries until at most 12 images and 12 MiB remain cached.
                while (
                    messageImages.size > 12 ||
                    messageImages.values.sumOf { it.byteCount.toLong() } > 12_582_912L
                ) messageImages.remove(messageImages.keys.first())
            }
        }
        return image
    }

    /**
     * True only while linked, online, on the same thread, history generation, project roots and
     * link id as the snapshot.
     */
    private fun stillSelected(threadId: String, snapshot: RemoteState, currentLinkId: String) =
        state.value.run {
            linked && desktopOnline &&
                this.threadId == threadId &&
                historyGeneration == snapshot.historyGeneration &&
                projectRoots == snapshot.projectRoots
        } && link()?.optString("linkId") == currentLinkId

    fun cancelArtifactDownload() {
        artifactDownloadJob?.cancel(CancellationException("文件传输已取消"))
    }

    private suspend fun artifactRequest(
        type: String,
        params: JSONObject,
        checkCurrent: () -> Unit
    ): JSONObject {
        checkCurrent()
        val id = java.util.UUID.randomUUID().toString()
        val pending = CompletableDeferred<JSONObject>()
        // The pending call is registered before the send so a fast reply finds it; finally always
        // removes it, on success, error or timeout.
        calls[id] = pending
        try {
            // The 45 s limit covers both the send and the wait; a timeout surfaces as IOException
            // rather than cancellation.
            return withTimeout(45000) {
                send(JSONObject(params.toString()).put("type", type).put("id", id))
                wake.trySend(Unit)
                pending.await()
            }
        } catch (error: TimeoutCancellationException) {
            throw IOException("文件传输超时，请重试", error)
        } finally {
            calls.remove(id)
        }
    }

}
