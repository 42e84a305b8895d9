package cn.pridevik.astraremote

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.WebSocket

class RemoteRepository(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val app = context.applicationContext
    private val saved = app.getSharedPreferences("astraremote", Context.MODE_PRIVATE)
    private val account = RelayAccount(app)
    private val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState
    /**
     * Conflated, so a burst of wake signals collapses into a single extra round.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var lastDesktopActivity = 0L
    private var lastSocketAttempt = 0L
    private var socket: WebSocket? = null
    // Background work captures this generation and commits its results only
    // while it is still the current one.
    private val transportGeneration = AtomicLong(0)
    @Volatile private var disposed = false
    @Volatile private var lastTransportProgressAt = 0L
    @Volatile private var enabled = false
    // Backoff lease shared by the relay requests.
    private val relayRateLimit = RelayRequestBudget(saved, "relay-backoff")

    private suspend fun awaitPollWake(): Boolean {
        // Returns on a wake signal or after three seconds at the latest;
        // false once the wake channel is closed.
        val next = withTimeoutOrNull(3_000) { wake.receiveCatching() } ?: return true
        next.exceptionOrNull()?.let { throw it }
        return !next.isClosed
    }

    private fun launchPollLoop() = scope.launch {
        var observedGeneration = transportGeneration.get()
        lastTransportProgressAt = SystemClock.elapsedRealtime()
        while (isActive) {
            if (!enabled || disposed) {
                closeTransport()
                if (!awaitPollWake()) return@launch
                continue
            }
            if (!account.state.value.authenticated) {
                closeTransport()
                mutableState.update {
                    it.copy(
                        ready = false, desktopOnline = false,
                        status = "请登录云账户", loginRequired = true,
                    )
                }
                if (!awaitPollWake()) return@launch
                continue
            }
            if (!isOnScreen() && !state.value.backgroundEnabled) {
                // Going idle in the background drops only the socket. Login and registration state
                // stay as they are.
                socket?.close(1000, "App idle")
                socket = null
                if (!awaitPollWake()) return@launch
                continue
            }
            observedGeneration = transportGeneration.get()
            try {
                // Wait out any relay backoff before the next round.
                val rateDelay = relayRateLimit.remainingMillis()
                if (rateDelay > 0L) {
                    delay(rateDelay)
                    // Looping back after the delay re-checks enabled, login and screen state
                    // before any relay request goes out.
                    continue
                }
                // Register before polling the relay.
                ensureRegistered()
                requestGatewayStatus()
                // A socket is reopened at most once every 30 seconds, and only when none is held.
                if (System.currentTimeMillis() - lastSocketAttempt > 30_000 && socket == null) openSocket()
                pollOnce()
                // A newer transport generation, a disable or a dispose during pollOnce makes this
                // round stale. It skips the status updates and loops at once, without waiting for
                // a wake.
                if (disposed || !enabled || transportGeneration.get() != observedGeneration) continue
                requestNotificationRecovery()
                // After 90 seconds with no desktop activity, the desktop counts as offline and its
                // instance and fast-mode request state are reset.
                if (System.currentTimeMillis() - lastDesktopActivity > 90_000) {
                    mutableState.update { it.copy(desktopOnline = false, desktopInstanceId = null, desktopRecovering = false, desktopFastMode = DesktopFastMode(), desktopFastModeRequestId = null) }
                }
                mutableState.update {
                    // The message-rejection error is cleared only after the POST /api/v1/messages
                    // backoff has run out. The general rate-limit error clears on any successful
                    // round.
                    val wasRateLimited = it.error == "连接请求较多，稍后自动恢复" ||
                        (it.error == "电脑暂时收不下新消息，请稍后再发送" &&
                            relayRateLimit.remainingMillis("POST", "/api/v1/messages") == 0L)
                    it.copy(
                        ready = true,
                        error = if (wasRateLimited) null else it.error,
                        status = if (it.linked) {
                            if (it.desktopOnline) "已连接电脑 · 端到端加密" else "电脑离线 · 等待连接"
                        } else "已连接服务器 · 等待配对",
                    )
                }
            } catch (exception: CancellationException) {
                // Cancellation of a loop whose transport generation is no
                // longer current is swallowed; a live loop rethrows it.
                if (!isActive || (enabled && !disposed && transportGeneration.get() == observedGeneration)) throw exception
            } catch (exception: Exception) {
                if (exception is CloudAccountException && exception.status == 429) {
                    // A 429 is recorded in the shared backoff, so the next round waits it out at
                    // the top of the try block.
                    relayRateLimit.rejected(null)
                }
                // A loop whose generation is no longer current must not overwrite the state owned
                // by its successor.
                if (!disposed && enabled && transportGeneration.get() == observedGeneration) {
                mutableState.update {
                    it.copy(
                        ready = false,
                        desktopInstanceId = null,
                        desktopActiveSessionId = null,
                        desktopFastMode = DesktopFastMode(),
                        desktopFastModeRequestId = null,
                        status = exception.message ?: "连接失败，正在重试",
                        error = if (
                            exception is CloudAccountException &&
                            setOf("device_account_mismatch", "account_mismatch").contains(exception.code)
                        ) {
                            exception.message
                        } else {
                            it.error
                        },
                    )
                }
                }
            }
            if (!awaitPollWake()) return@launch
        }
    }

}
