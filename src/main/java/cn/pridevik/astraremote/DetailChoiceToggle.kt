/*
 * Records a detail entry's expanded flag by id. Expanding also marks the row's activity turn as
 * expanded, while collapsing leaves that turn unchanged.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

internal class DetailChoiceToggle(
    private val row: ConversationRow,
    private val detailChoices: MutableState<Map<String, Boolean>>,
    private val expandedTools: MutableState<Map<String, Boolean>>,
) : (String, Boolean) -> Unit {

    override fun invoke(
        id: String,
        expanded: Boolean,
    ) {
        detailChoices.value = detailChoices.value + (id to expanded)
        if (expanded) {
            // The row must be an Activity, or the cast throws.
            expandedTools.value = expandedTools.value + ((row as ConversationRow.Activity).turnId to true)
        }
    }
}
