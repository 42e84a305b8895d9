/*
 * Immutable value with a nullable selection, an other flag and text, each defaulted.
 */
package cn.pridevik.astraremote

data class UserQuestionDraft(
    val selected: String? = null,
    val other: Boolean = false,
    val text: String = "",
)
