/*
 * Records an activity row's expanded flag under its turn id by assigning a new map, which
 * observers of the state can see.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

internal class ActivityChoiceToggle(
    private val row: ConversationRow,
    private val activityChoices: MutableState<Map<String, Boolean>>,
) : (Boolean) -> Unit {

    override fun invoke(
        expanded: Boolean,
    ) {
        // The row must be an Activity, or the cast throws.
        activityChoices.value = activityChoices.value + ((row as ConversationRow.Activity).turnId to expanded)
    }
}
