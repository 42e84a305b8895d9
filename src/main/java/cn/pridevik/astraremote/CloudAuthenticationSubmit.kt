/*
 * Sends the cloud login or registration form through the given callback, passing the email trimmed
 * and an empty challenge id when there is none. On success the password, confirmation, code and
 * challenge are cleared; on failure a message is shown. The submitting flag is always reset.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun submitCloudAuthentication(
    onAuthenticate: suspend (
        String,
        String,
        Boolean,
        String,
        String,
        String,
    ) -> Unit,
    name: String,
    password: MutableState<String>,
    registering: MutableState<Boolean>,
    email: MutableState<String>,
    challenge: MutableState<CloudEmailChallenge?>,
    code: MutableState<String>,
    confirmation: MutableState<String>,
    localError: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        onAuthenticate(
            name,
            password.value,
            registering.value,
            email.value.trim(),
            challenge.value?.id.orEmpty(),
            code.value,
        )
        password.value = ""
        confirmation.value = ""
        code.value = ""
        challenge.value = null
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw error
    } catch (error: Exception) {
        localError.value = error.message?.takeIf { it.isNotBlank() } ?: "云账户请求失败，请稍后再试"
    } finally {
        // Runs after success, failure and cancellation alike.
        submitting.value = false
    }
}
