package cn.pridevik.astraremote

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteRepository(
    externalScope: CoroutineScope? = null
) {
    internal val scope = externalScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val approvalStateLock = Any()
    internal val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState

    @Volatile internal var enabled = false
    @Volatile internal var disposed = false

    @Volatile internal var activeHost = false
    internal val transportGeneration = AtomicLong()

    suspend fun continueFailedTurn(
        expected: RemoteContinueOffer,
    ) {
        val claimed: PendingContinue
        // The checks, the claim and publishing pendingContinue happen under one lock so no other
        // action can claim or clear the continue between them.
        synchronized(approvalStateLock) {
            requireConnection()
            val current = state.value
            require(activeHost) { "电脑主机已切换" }
            if (current.selectedEffort.isNotBlank()) {
                require(current.capabilities.contains("reasoning-effort")) { "请更新电脑插件后选择思考强度" }
                val model = ModelSelection.effectiveModel(
                    current.models,
                    current.selectedModel,
                    current.desktopModel
                )
                // A null effective model yields an empty list, so any chosen effort is rejected.
                require(current.selectedEffort in (model?.supportedEfforts ?: emptyList())) { "模型支持的思考强度已变化，请重新选择" }
            }
            // The claim is bound to the current transport generation and link id, so a claim made
            // on an older connection can be told apart.
            val connection = checkNotNull(link()?.optString("linkId")?.takeIf { it.isNotBlank() }) { "电脑配对不可用" }
            claimed = requireNotNull(
                ContinueActionPolicy.claim(
                    current,
                    expected,
                    UUID.randomUUID().toString(),
                    transportGeneration.get(),
                    connection
                )
            ) { "电脑继续状态已变化，请刷新会话" }
            // Publishing the claim before the RPC makes steerText refuse new input until the
            // continue is confirmed or cleared.
            mutableState.update { it.copy(pendingContinue = claimed) }
        }
        try {
            val response = rpc("turn/continue", claimed.params())
            require(ContinueActionPolicy.acknowledged(response, claimed)) { "电脑尚未确认继续操作" }
            consumeSubmittedModelSelection(claimed.submittedModelSelection)
            requestContinueRecovery(claimed.requestId)
        } catch (error: Exception) {
            // Only a relay status/code that shows the message was never inserted, or a desktop
            // code that means definite rejection, counts as rejected; timeouts and other failures
            // leave the outcome unknown.
            val definitelyRejected = (error as? RelayApiException)
                ?.let { MessageDelivery.rejectedBeforeInsertion(it.status, it.code) } == true ||
                ((error as? DesktopRpcException)?.let { ContinueActionPolicy.definiteRejection(it.code) } == true)
            // A definite rejection clears the pending continue; otherwise it stays and is marked unconfirmed.
            val stillCurrent = synchronized(approvalStateLock) {
                var matched = false
                mutableState.update { current ->
                    val pending = current.pendingContinue
                    // A newer claim may have replaced this one while the RPC ran; only the
                    // matching requestId is cleared or marked, so a stale failure cannot overwrite
                    // it.
                    matched = pending?.requestId == claimed.requestId
                    when {
                        !matched -> current
                        definitelyRejected -> current.copy(pendingContinue = null)
                        else -> current.copy(
                            pendingContinue = pending?.copy(
                                message = "继续操作尚未确认，请同步查看电脑结果"
                            )
                        )
                    }
                }
                matched
            }
            // Cancellation is rethrown only after the pending continue has been cleared or marked,
            // so a cancelled caller never leaves the claim untouched.
            if (error is CancellationException) throw error
            // When the claim is no longer current, the error is swallowed because the newer state
            // owns the outcome.
            if (stillCurrent) {
                if (definitelyRejected) {
                    requestWatchRecovery()
                    throw error
                }
                // An unconfirmed continue is not rethrown; recovery is started so the desktop
                // result can resolve the pending state.
                requestContinueRecovery(claimed.requestId)
            }
        }
    }

    private fun requestContinueRecovery(requestId: String) {
        scope.launch {
            // The request is re-checked on the scope's thread, since the repository may be
            // disposed, disabled, switched host, or the claim replaced before the launch runs.
            synchronized(approvalStateLock) {
                if (disposed || !enabled || !activeHost || state.value.pendingContinue?.requestId != requestId) {
                    return@launch
                }
            }
            // Recovery is best-effort; failures other than cancellation are ignored.
            try {
                recoverWatch()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
        }
    }

    suspend fun steerText(
        text: String,
        expectedThread: String,
        expectedTurn: String,
        images: List<ComposerImage> = emptyList()
    ) {
        val input = composerInput(text, images)
        val current = state.value
        // Steering is blocked while a continue is unconfirmed, since the desktop turn it targets
        // may have changed.
        require(current.pendingContinue == null) { "请先同步确认电脑继续结果，草稿已保留" }
        if (images.isNotEmpty()) {
            require(current.capabilities.contains("image-input")) { "请更新电脑插件后发送图片" }
        }
        // All four checks use a single state snapshot, so the RPC carries the thread and turn that
        // were checked.
        require(
            current.canControl &&
                current.threadId == expectedThread &&
                current.turnId == expectedTurn &&
                current.running
        ) {
            "电脑任务已变化，请重新打开会话再补充，草稿已保留"
        }
        rpc(
            "turn/steer",
            JSONObject()
                .put("threadId", expectedThread)
                .put("expectedTurnId", expectedTurn)
                .put("input", input)
        )
    }

    suspend fun interrupt(expectedThread: String, expectedTurn: String) {
        val current = state.value
        require(
            current.canControl &&
                current.threadId == expectedThread &&
                current.turnId == expectedTurn &&
                current.running
        ) { "电脑任务已变化，请重新打开会话再停止" }
        rpc(
            "turn/interrupt",
            JSONObject()
                .put("threadId", expectedThread)
                .put("turnId", expectedTurn)
        )
    }

}
