package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * State holders belong to the caller and are written directly here. busy is a plain value captured
 * at construction, so a change to busy takes a new instance.
 */
private class CloudAuthenticationFormRegisterContent(
    private val registering: MutableState<Boolean>,
    private val busy: Boolean,
    private val onClearError: () -> Unit,
    private val email: MutableState<String>,
    private val requestingCode: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val challenge: MutableState<CloudEmailChallenge?>,
    private val localError: MutableState<String>,
    private val scope: CoroutineScope,
    private val onRequestCode: suspend (String) -> CloudEmailChallenge,
    private val cooldown: MutableIntState,
    private val resendAt: MutableLongState,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            modifier = Modifier.motionInputEnabled(registering.value),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Changing the address clears the entered code and the challenge, so a code issued for
            // an earlier address is never submitted with a new one. The field is locked while a
            // code request runs, so the address cannot change under it.
            OutlinedTextField(
                value = email.value,
                onValueChange = {
                    email.value = it.take(254)
                    code.value = ""
                    challenge.value = null
                    clearCloudAuthenticationError(onClearError, localError)
                },
                label = { Text("邮箱") },
                leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("cloud-email"),
                enabled = !busy && !requestingCode.value,
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false),
            )
            // Keeps only digits, at most six: pasting "12 34-567" leaves "123456". Unlike the
            // email field, it stays editable during a code request.
            OutlinedTextField(
                value = code.value,
                onValueChange = {
                    code.value = it.filter(Char::isDigit).take(6)
                    clearCloudAuthenticationError(onClearError, localError)
                },
                label = { Text("邮箱验证码") },
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("cloud-verification-code"),
                enabled = !busy,
                singleLine = true,
                trailingIcon = {
                    CloudAuthenticationFormTrailingIcon(
                        busy,
                        onClearError,
                        scope,
                        onRequestCode,
                        requestingCode,
                        cooldown,
                        email,
                        localError,
                        challenge,
                        resendAt
                    )
                },
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, autoCorrectEnabled = false),
            )
        }
    }
}
