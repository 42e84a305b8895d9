package cn.pridevik.astraremote

import android.content.Context
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
private fun SettingText(title: String, value: String, icon: ImageVector) {
    ListItem(
        headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(value, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(icon, contentDescription = null) },
    )
}

@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.dialog_confirm), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.dialog_cancel))
            }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}

@Composable
private fun ApprovalDialog(
    approvals: List<Approval>,
    submitting: Set<String>,
    waitingResolution: Boolean,
    needsCodexLogin: Boolean,
    onRespond: () -> Unit,
    onDecision: (Approval, JSONObject?) -> Unit,
) {
    // Prefer the first approval that is not already being submitted.
    val approval = approvals.firstOrNull { it.id.toString() !in submitting } ?: approvals.firstOrNull()
    // With no approvals left, the dialog shows nothing and calls onRespond once per entry into
    // composition, because LaunchedEffect(Unit) does not restart on recomposition.
    if (approval == null) {
        LaunchedEffect(Unit) { onRespond() }
        return
    }
    val method = approval.method
    // This is true only when every pending approval is already being submitted, since the first
    // unsubmitted one is picked whenever it exists.
    val isSubmitting = approval.id.toString() in submitting
    // Question methods get their own dialog and never reach the approval method checks below.
    if (UserQuestions.isQuestion(method)) {
        UserQuestionDialog(
            approval,
            isSubmitting,
            waitingResolution,
            needsCodexLogin,
            onRespond,
            onDecision,
        )
        return
    }

    val isPermissionRequest = method == "item/permissions/requestApproval"
    val isV2DecisionRequest =
        method == "item/commandExecution/requestApproval" || method == "item/fileChange/requestApproval"
    val isLegacyDecisionRequest = method == "execCommandApproval" || method == "applyPatchApproval"
    val usesCustomActions = isPermissionRequest || isV2DecisionRequest || isLegacyDecisionRequest

    // Dismissing from outside only calls onRespond and sends no decision for the approval.
    AlertDialog(
        onDismissRequest = onRespond,
        confirmButton = {
            when {
                isPermissionRequest -> {
                    // Granting echoes the requested permissions back with turn scope, or an empty
                    // object when the request carries none.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = {
                            onDecision(
                                approval,
                                JSONObject()
                                    .put("scope", "turn")
                                    .put("permissions", approval.params.optJSONObject("permissions") ?: JSONObject())
                            )
                        },
                    ) { Text(stringResource(R.string.approval_temp_allow)) }
                }
                isV2DecisionRequest -> {
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "acceptForSession")) },
                    ) { Text(stringResource(R.string.approval_allow_session)) }
                }
                // Only the legacy decision methods remain among the custom actions here.
                usesCustomActions -> {
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "approved_for_session")) },
                    ) { Text(stringResource(R.string.approval_allow_session)) }
                }
                else -> {
                    // A null payload is sent for methods without custom actions.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, null) },
                    ) { Text(stringResource(R.string.approval_auto_process)) }
                }
            }
        },
        dismissButton = {
            when {
                isPermissionRequest -> {
                    // Rejecting a permission request sends the same turn scope with an empty
                    // permissions object instead of a decision string.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = {
                            onDecision(
                                approval,
                                JSONObject()
                                    .put("scope", "turn")
                                    .put("permissions", JSONObject())
                            )
                        },
                    ) { Text(stringResource(R.string.approval_reject)) }
                }
                isV2DecisionRequest -> {
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "cancel")) },
                    ) { Text(stringResource(R.string.common_cancel)) }
                }
                // Only the legacy methods reach this branch, so "abort" is sent only to them.
                usesCustomActions -> {
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "abort")) },
                    ) { Text(stringResource(R.string.common_cancel)) }
                }
                else -> {
                    // Unlike the other cancel buttons, this one sends no decision and stays
                    // enabled during submission, waiting or login.
                    TextButton(onClick = onRespond) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }
            }
        },
        title = { Text(stringResource(R.string.approval_title)) },
        text = {
            Text(
                when {
                    // The processing text takes precedence over every method-specific text.
                    isSubmitting || waitingResolution -> stringResource(R.string.approval_processing)
                    isPermissionRequest -> stringResource(R.string.approval_permission_title)
                    // Methods without custom actions show a display title, while the legacy and V2
                    // methods show their raw params, pretty-printed with an indent of 2.
                    !usesCustomActions -> approvalDisplayTitle(method)
                    else -> approval.params.toString(2)
                },
            )
        },
    )
}

/**
 * Reading the image from the Uri runs on the IO dispatcher so the blocking read stays off the
 * caller's thread.
 */
private suspend fun readQrImage(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) { readQrImageFromUri(context, uri) }
