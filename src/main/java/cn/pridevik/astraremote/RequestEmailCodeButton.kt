package cn.pridevik.astraremote

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RequestEmailCodeButton(
    private val scope: CoroutineScope,
    private val actions: CloudAccountActions,
    private val busy: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val cooldown: MutableIntState,
    private val value: MutableState<String>,
    private val currentPassword: MutableState<String>,
    private val error: MutableState<String?>,
    private val challenge: MutableState<CloudEmailChallenge?>,
    private val retryAt: MutableLongState
) {
    @Composable
    operator fun invoke() {
        // Enabled only when idle, not sending, out of cooldown, and with a valid trimmed email
        // plus a valid password.
        val enabled = !editBusyValue(busy) && !editSendingValue(sending) &&
            editCooldownValue(cooldown) == 0 &&
            validCloudEmail(editEmailValue(value).trim()) &&
            validCloudPassword(editPasswordValue(currentPassword))
        // Keyed on scope and actions only; the state holders are read at click time, so the latest
        // field values are sent.
        val onClick = remember(scope, actions) {
            {
                // Set before launching so the button disables at once, blocking a second tap from
                // starting a duplicate request.
                setEditSending(sending, true)
                // Clears the previous error so a stale message is not shown while the new request
                // runs.
                setEditError(error, null)
                scope.launch {
                    RequestEmailCodeCoroutine(
                        actions,
                        value,
                        currentPassword,
                        challenge,
                        retryAt,
                        error,
                        sending
                    ).invoke()
                }
                // Makes the lambda return Unit rather than the launched Job, matching the onClick
                // type.
                Unit
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.testTag("cloud-profile-request-code")
        ) {
            // Sending takes priority over the cooldown countdown, which takes priority over the
            // default label.
            Text(
                if (editSendingValue(sending)) "发送中" else
                    if (editCooldownValue(cooldown) > 0) "${editCooldownValue(cooldown)}s" else "获取验证码"
            )
        }
    }
}
