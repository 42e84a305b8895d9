/*
 * Immutable value grouping an id, header, question text, UserQuestionOption list and two flags.
 */
package cn.pridevik.astraremote

data class UserQuestion(
    val id: String,
    val header: String,
    val question: String,
    val options: List<UserQuestionOption>,
    val allowOther: Boolean,
    val secret: Boolean,
)
