package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CloudAuthenticationFormConfirmContent(
    private val onClearError: () -> Unit,
    private val busy: Boolean,
    private val confirmation: MutableState<String>,
    private val localError: MutableState<String>,
    private val registering: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Capped at 256 characters and disabled unless registering is true, so the confirmation
        // can only be edited in registration. Each edit clears the current error.
        CloudPasswordField(
            value = confirmation.value,
            onValueChange = {
                confirmation.value = it.take(256)
                clearCloudAuthenticationError(onClearError, localError)
            },
            label = "确认密码",
            testTag = "cloud-password-confirmation",
            enabled = !busy && registering.value,
        )
    }
}
