/*
 * Immutable label and description pair, compared by value through data-class equality.
 */
package cn.pridevik.astraremote

data class UserQuestionOption(
    val label: String,
    val description: String,
)
