package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Logs out; a failure is reported as an error, and operating is cleared in every case.
 */
private class LogoutCoroutine(
    private val actions: CloudAccountActions,
    private val error: MutableState<String?>,
    private val operating: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            actions.logout()
        } catch (error: CancellationException) {
            // Cancellation is rethrown, not reported as a logout failure.
            throw error
        } catch (e: Exception) {
            setContentError(error, e.message ?: "退出登录未确认")
        } finally {
            setContentOperating(operating, false)
        }
    }
}
