/*
 * Renders a button that asks the cloud service to email a verification code, stores the returned
 * challenge and records when a resend becomes allowed. The caller owns every state holder; the
 * button reads them to decide whether it is enabled and what label to show. Nothing here counts
 * cooldown down.
 */
package cn.pridevik.astraremote

import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
private fun CloudRequestCodeButton(
    busy: Boolean,
    onClearError: () -> Unit,
    scope: CoroutineScope,
    onRequestCode: suspend (String) -> CloudEmailChallenge,
    requestingCode: MutableState<Boolean>,
    cooldown: MutableIntState,
    email: MutableState<String>,
    localError: MutableState<String?>,
    challenge: MutableState<CloudEmailChallenge?>,
    resendAt: MutableLongState,
) {
    // The button is enabled only when nothing is busy or in flight, no cooldown remains, and the
    // trimmed email passes validation.
    TextButton(
        modifier = Modifier.testTag("cloud-request-code"),
        enabled = !busy && !requestingCode.value && cooldown.intValue == 0 && validCloudEmail(email.value.trim()),
        onClick = {
            if (!validCloudEmail(email.value.trim())) {
                localError.value = "请输入有效邮箱"
                return@TextButton
            }
            requestingCode.value = true
            clearError(onClearError, localError)
            scope.launch {
                try {
                    challenge.value = onRequestCode(email.value.trim())
                    // Uses elapsedRealtime so wall-clock changes don't shift the deadline;
                    // retryAfterSeconds 60 gives now plus 60,000 ms.
                    resendAt.longValue = SystemClock.elapsedRealtime() +
                        checkNotNull(challenge.value).retryAfterSeconds * 1_000L
                } catch (e: CancellationException) {
                    // Rethrown so that a cancelled scope is not shown to the user as a send
                    // failure.
                    throw e
                } catch (e: Exception) {
                    localError.value = e.message ?: "验证码发送失败"
                } finally {
                    // Runs after success or failure alike, so the button never stays stuck showing
                    // the sending label.
                    requestingCode.value = false
                }
            }
        },
    ) {
        Text(
            when {
                // The sending state takes priority over the cooldown seconds.
                requestingCode.value -> "发送中"
                cooldown.intValue > 0 -> "${cooldown.intValue}s"
                else -> "获取验证码"
            },
        )
    }
}

// Resets the form's own error message and the caller's error state.
private fun clearError(onClearError: () -> Unit, localError: MutableState<String?>) {
    localError.value = null
    onClearError()
}
