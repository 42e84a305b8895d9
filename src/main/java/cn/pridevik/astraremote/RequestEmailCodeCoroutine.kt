package cn.pridevik.astraremote

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Requests an email verification code and records when the next request is allowed; sending is
 * always reset when it finishes.
 */
internal class RequestEmailCodeCoroutine(
    private val actions: CloudAccountActions,
    private val value: MutableState<String>,
    private val currentPassword: MutableState<String>,
    private val challenge: MutableState<CloudEmailChallenge?>,
    private val retryAt: MutableLongState,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val email = editEmailValue(value).trim()
            val password = editPasswordValue(currentPassword)
            val issued = actions.requestEmail(email, password)
            setEditChallengeValue(challenge, issued)
            val now = SystemClock.elapsedRealtime()
            // Earliest elapsed-realtime moment at which another code may be requested
            setEditRetryAt(retryAt, now + checkNotNull(editChallengeValue(challenge)).retryAfterSeconds * 1000L)
        } catch (error: CancellationException) {
            // Rethrown so cancellation still stops the coroutine instead of showing up as an error
            // message.
            throw error
        } catch (e: Exception) {
            // A failure leaves the previous challenge and retry time unchanged.
            setEditError(error, e.message ?: "验证码发送失败")
        } finally {
            // Runs on success, failure and cancellation, so the button never stays stuck in its
            // sending state.
            setEditSending(sending, false)
        }
    }
}
