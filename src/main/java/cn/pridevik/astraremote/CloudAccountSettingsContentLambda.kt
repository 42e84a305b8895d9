/*
 * Builds the confirm button of a cloud login revoke dialog as a composable lambda. On click it
 * picks the sessions to end, sets the shared busy and error states, then revokes them one at a
 * time in a coroutine on the given scope, updating the session list as it goes.
 */
package cn.pridevik.astraremote

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CloudAccountSettingsContentLambda(
    sessions: MutableState<List<CloudLoginSession>>,
    scope: CoroutineScope,
    actions: CloudAccountActions,
    operating: MutableState<Boolean>,
    revokeOthers: MutableState<Boolean>,
    revoke: MutableState<CloudLoginSession?>,
    error: MutableState<String?>
): @Composable () -> Unit {
   return {
        TextButton(
            onClick = {
                val targets =
                    if (revokeOthers.value) {
                        // Revoking all others keeps only the current session out of the targets,
                        // for example three sessions with one current give two targets.
                        sessions.value.filterNot(CloudLoginSession::current)
                    } else {
                        // Empty when no single session is chosen, so the loop does nothing.
                        listOfNotNull(revoke.value)
                    }
                operating.value = true
                error.value = null
                scope.launch {
                    try {
                        // Revokes run in order, and each session leaves the list only after its
                        // own revoke returns, so a failure keeps the unrevoked ones listed.
                        targets.forEach { session ->
                            actions.revoke(session.id)
                            sessions.value = sessions.value.filterNot { it.id == session.id }
                        }
                        revoke.value = null
                        revokeOthers.value = false
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so it propagates instead of being shown as an
                        // error.
                        throw error
                    } catch (exception: Exception) {
                        error.value = exception.message ?: "撤销登录未确认"
                        revoke.value = null
                        revokeOthers.value = false
                    } finally {
                        // Clears the busy flag on every outcome, re-enabling the button.
                        operating.value = false
                    }
                }
            },
            modifier = Modifier.testTag("cloud-revoke-confirm"),
            enabled = !operating.value,
            colors =
                ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
        ) {
            Text(if (operating.value) "处理中" else "退出")
        }
    }
}
