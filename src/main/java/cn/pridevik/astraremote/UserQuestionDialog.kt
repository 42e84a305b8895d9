/*
 * Shows a pending approval's questions as a dialog and gathers one answer per question before
 * sending them back. UserQuestionDialog parses the approval into a UserQuestionRequest, or shows a
 * fallback message when parsing yields null. UserQuestionForm keeps the user's choices in a map of
 * drafts keyed by question id, and renders each question as option rows, an optional "other" row
 * and a text field. Submitting turns the request plus drafts into a JSONObject through
 * UserQuestions.response and hands it to onAnswer with the originating approval.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The dialog has no confirm button because sending happens inside the form, so the only
 * dialog-level actions are dismissing it and the close button, both routed to onClose.
 */
@Composable
fun UserQuestionDialog(
    approval: Approval,
    responding: Boolean,
    available: Boolean,
    busy: Boolean,
    onClose: () -> Unit,
    onAnswer: (Approval, JSONObject) -> Unit,
) {
    // Parsing is cached per approval id plus the params' string form, so a different params object
    // with identical content does not trigger a re-parse, while any content change does.
    val request = remember(approval.id, approval.params.toString()) { UserQuestions.parse(approval) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("需要你回答") },
        text = {
            if (request == null) {
                // A null parse result means there is nothing to answer here, so only this message
                // and the close button are shown.
                Text("问题暂不可用，请在电脑上处理。")
            } else {
                // The form only produces the answer JSON; this lambda pairs it with the approval
                // so the caller knows which request it answers.
                UserQuestionForm(
                    request = request,
                    available = available,
                    responding = responding,
                    busy = busy,
                    onSubmit = { onAnswer(approval, it) },
                )
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}

@Composable
fun UserQuestionForm(
    request: UserQuestionRequest,
    available: Boolean,
    responding: Boolean,
    busy: Boolean,
    onSubmit: (JSONObject) -> Unit,
) {
    // Drafts reset to empty whenever the request instance changes. A question with no entry in the
    // map is treated as an untouched default draft.
    var drafts by remember(request) { mutableStateOf<Map<String, UserQuestionDraft>>(emptyMap()) }
    // Inputs lock while an answer is in flight or the caller reports busy; unavailability alone
    // keeps inputs editable and only blocks the send button.
    val editable = !responding && !busy
    Column(modifier = Modifier.testTag("question-form")) {
        // Only one status line shows: the sent notice wins over the offline notice when both
        // apply.
        if (responding) Text("已发送，等待电脑确认", modifier = Modifier.testTag("question-sent"), style = MaterialTheme.typography.bodySmall)
        else if (!available) Text("连接恢复后可发送回答", style = MaterialTheme.typography.bodySmall)
        Column(
            modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            request.questions.forEachIndexed { questionIndex, question ->
                key(question.id) {
                    val draft = drafts[question.id] ?: UserQuestionDraft()
                    Column(
                        modifier = Modifier.testTag("question:$questionIndex"),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        if (question.header.isNotBlank()) Text(question.header, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
                        Text(question.question, fontWeight = FontWeight.Medium)
                        question.options.forEachIndexed { optionIndex, option ->
                            val selected = !draft.other && draft.selected == option.label
                            // The whole card and its RadioButton perform the same update, so
                            // tapping either selects the option and clears "other" while keeping
                            // any typed text.
                            Surface(
                                modifier = Modifier.fillMaxWidth()
                                    .testTag("question-option:$questionIndex:$optionIndex")
                                    .clickable(enabled = editable) { drafts = drafts + (question.id to draft.copy(selected = option.label, other = false)) },
                                shape = RoundedCornerShape(12.dp),
                                color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer,
                            ) {
                                Row(Modifier.padding(10.dp)) {
                                    RadioButton(
                                        selected = selected,
                                        onClick = { drafts = drafts + (question.id to draft.copy(selected = option.label, other = false)) },
                                        enabled = editable,
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Column {
                                        Text(option.label, style = MaterialTheme.typography.titleSmall)
                                        if (option.description.isNotBlank()) Text(option.description, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                        // The "other" row is only offered when there are options to choose instead
                        // of it; an option-less question goes straight to the text field below.
                        if (question.allowOther && question.options.isNotEmpty()) {
                            Row(
                                modifier = Modifier.fillMaxWidth().testTag("question-other:$questionIndex").clickable(enabled = editable) {
                                    drafts = drafts + (question.id to draft.copy(other = true))
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = draft.other, onClick = { drafts = drafts + (question.id to draft.copy(other = true)) }, enabled = editable)
                                Text("其他回答", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // The text field appears for free-text questions and for "other" answers,
                        // and hides again as soon as an option is picked, though its text stays in
                        // the draft.
                        if (question.options.isEmpty() || draft.other) {
                            OutlinedTextField(
                                value = draft.text,
                                onValueChange = {
                                    // Input longer than 10000 characters is ignored.
                                    if (it.length <= 10000) {
                                        // Typing always sets other to true, which is also how an
                                        // option-less question records that its answer is the
                                        // text.
                                        drafts = drafts + (question.id to draft.copy(other = true, text = it))
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().testTag("question-answer:$questionIndex"),
                                enabled = editable,
                                label = { Text("回答") },
                                visualTransformation = if (question.secret) PasswordVisualTransformation() else VisualTransformation.None,
                                minLines = 1,
                                maxLines = 6,
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Sending needs a connection, an editable form and a request that UserQuestions.complete
        // accepts for the current drafts.
        Button(
            onClick = { onSubmit(UserQuestions.response(request, drafts)) },
            modifier = Modifier.fillMaxWidth().testTag("question-submit"),
            enabled = available && editable && UserQuestions.complete(request, drafts),
        ) {
            Text("发送回答")
        }
    }
}
