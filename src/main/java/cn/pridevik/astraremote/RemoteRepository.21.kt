package cn.pridevik.astraremote

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class RemoteRepository {
    internal val threadCatalogGeneration = AtomicLong(0L)
    private val catalogProgressTicket = AtomicLong(0L)
    internal val approvalStateLock = Any()
    /** Newly created thread ids, mapped to the elapsed-realtime deadline of their local grace period. */
    private val unlistedCreatedThreadIds = LinkedHashMap<String, Long>()

    internal val mutableState: MutableStateFlow<RemoteState>
    val state: StateFlow<RemoteState>

    @Volatile
    internal var enabled: Boolean = false
    internal val transportGeneration = AtomicLong(0L)
    @Volatile
    internal var disposed = false

    fun createNewThread(cwd: String): String {
        // The subscription id and cleared history generation are captured inside the same update
        // under the lock, so the returned draft key matches the generation actually stored.
        val draft = synchronized(approvalStateLock) {
            var subscriptionId: String? = null
            var generation = 0L
            mutableState.update {
                subscriptionId = it.watch?.subscriptionId
                val history = it.history.clear()
                generation = history.generation
                it.copy(
                    threadId = null,
                    threadTitle = "新对话",
                    threadCwd = cwd,
                    streamGroups = emptyList(),
                    history = history,
                    pendingModelSelection = null,
                    pendingNewCwd = cwd,
                    pendingContinue = null,
                    observeChain = null,
                    approval = null,
                    sessionReady = false,
                    reviewResult = null,
                    terminalOutput = null,
                    terminalError = null,
                    fastMode = DesktopFastMode(),
                    pendingFastModeUpdate = null,
                    settingsBanner = null,
                )
            }
            subscriptionId to generation
        }
        rebindDeferredStartupCatalog()
        requestNotificationRecovery()
        // Unwatching happens after the state switch so no events from the old thread are applied
        // to the new draft.
        draft.first?.let { unwatchLater(it) }
        save { it.remove("lastThreadId") }
        // The draft key is derived from the fresh history generation, so each new conversation
        // gets a distinct key.
        return localDraftKey(draft.second)
    }

    suspend fun sendText(
        text: String,
        expectedThread: String? = state.value.threadId,
        expectedGeneration: Long = state.value.historyGeneration,
        images: List<ComposerImage> = emptyList(),
        onNewThreadAccepted: suspend (String) -> Unit = {},
    ) {
        val input = composerInput(text = text, images = images)
        val beforePassword = state.value
        if (images.isNotEmpty() && "image-input" !in beforePassword.capabilities) throw IllegalArgumentException("请更新电脑插件后发送图片")
        // A switched thread or reset history means the draft was written for other context;
        // rejecting keeps it unsent.
        if (beforePassword.threadId != expectedThread || beforePassword.historyGeneration != expectedGeneration) {
            throw IllegalArgumentException("会话已切换，草稿已保留")
        }
        if (!beforePassword.canControl) throw IllegalArgumentException(beforePassword.controlHint)
        if (beforePassword.pendingContinue != null) throw IllegalArgumentException("请先同步确认电脑继续结果，草稿已保留")
        if (beforePassword.pendingFastModeUpdate != null) throw IllegalArgumentException("请等待电脑确认倍速设置，草稿已保留")
        if (beforePassword.running) {
            throw IllegalArgumentException("电脑已开始新的任务，请重新打开会话再补充指令，草稿已保留")
        }
        if (beforePassword.selectedEffort.isNotBlank()) {
            if ("reasoning-effort" !in beforePassword.capabilities) {
                throw IllegalArgumentException("请更新电脑插件后选择思考强度")
            }
            val efforts = ModelSelection
                .effectiveModel(beforePassword.models, beforePassword.selectedModel, beforePassword.desktopModel)
                ?.supportedEfforts
                .orEmpty()
            if (beforePassword.selectedEffort !in efforts) {
                throw IllegalArgumentException("模型支持的思考强度已变化，请重新选择，草稿已保留")
            }
        }
        if (expectedThread != null) {
            // Rechecked from the live state rather than the snapshot, because the checks above
            // could have raced with a thread switch or a new run starting.
            if (state.value.threadId != expectedThread || !state.value.canControl || state.value.running) {
                throw IllegalArgumentException("会话状态已变化，请重新打开会话，草稿已保留")
            }
            val params = JSONObject().put("threadId", expectedThread).put("input", input)
            if (beforePassword.selectedModel.isNotBlank()) params.put("model", beforePassword.selectedModel)
            if (beforePassword.selectedEffort.isNotBlank()) params.put("effort", beforePassword.selectedEffort)
            rpc("turn/start", params)
        } else {
            // A new conversation needs a workspace; null here means no project was chosen yet.
            val cwd = beforePassword.pendingNewCwd ?: throw IOException("请先选择新对话的项目，草稿已保留")
            val draft = NewConversationDraft(expectedGeneration, cwd)
            val params = draft.createParams(
                text = text,
                model = beforePassword.selectedModel,
                images = images,
                effort = beforePassword.selectedEffort,
            )
            // Captured before the RPC so the later check can tell whether the transport was
            // replaced while waiting.
            val generation = transportGeneration.get()
            val expectedLinkId = link()?.optString("linkId")
            val result = rpc("thread/create", params)
            val created = result.getJSONObject("thread")
            val listedThread = createdConversationMetadata(
                created = created,
                requestedWorkspace = cwd,
                firstPreview = text,
                allowedRoots = beforePassword.projectRoots,
            )
            val threadId = listedThread.id
            synchronized(approvalStateLock) {
                // The create RPC is awaited outside the lock, so the transport, link and enable
                // state captured before it are rechecked here; if any changed or the repository
                // was disposed, the result belongs to a stale connection and the local list is
                // left untouched.
                if (!disposed && enabled && transportGeneration.get() == generation && link()?.optString("linkId") == expectedLinkId &&
                    conversationWithinAllowedRoots(listedThread.cwd, state.value.projectRoots)
                ) {
                    // Keep the created thread listed locally for five minutes and replace any older entry with the same id.
                    unlistedCreatedThreadIds[threadId] = SystemClock.elapsedRealtime() + 300_000L
                    // Bumping both counters lets catalog work started before this insertion detect
                    // it and not overwrite the prepended thread.
                    threadCatalogGeneration.incrementAndGet()
                    catalogProgressTicket.incrementAndGet()
                    mutableState.update {
                        // The new thread goes first and any existing copy with the same id is
                        // dropped, so the list never holds duplicates.
                        it.copy(threads = listOf(listedThread) + it.threads.filterNot { item -> item.id == threadId })
                    }
                }
            }
            // Called only after the create RPC returned, so a failed send keeps the pending model
            // selection for a retry.
            consumeSubmittedModelSelection(beforePassword)
            onNewThreadAccepted(threadId)
            // By this point the desktop has accepted the first message, so failures are rewrapped
            // to say so and keep the caller from resending; cancellation is rethrown unchanged so
            // coroutine cancellation still propagates.
            try { openThread(threadId, expectedNewDraft = draft) } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { throw IOException("首条消息已在电脑提交；同步新会话失败，请打开会话列表查看。", error) }
            try { refreshThreadHead() } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { throw IOException("首条消息已在电脑提交；同步新会话失败，请打开会话列表查看。", error) }
            return
        }
        // Existing-thread path: the selection is consumed only after turn/start returned without
        // throwing.
        consumeSubmittedModelSelection(beforePassword)
    }

    private fun consumeSubmittedModelSelection(submitted: RemoteState) = consumeSubmittedModelSelection(submitted.pendingModelSelection)

    private fun consumeSubmittedModelSelection(submitted: PendingModelSelection?) = mutableState.update {
        it.copy(
            pendingModelSelection = ModelSelection.consumePending(
                current = it.pendingModelSelection,
                submitted = submitted,
                threadId = it.threadId,
                historyGeneration = it.historyGeneration,
            ),
        )
    }

}
