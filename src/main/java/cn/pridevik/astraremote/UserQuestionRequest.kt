/*
 * Groups an ordered UserQuestion list under one id, compared by value.
 */
package cn.pridevik.astraremote

data class UserQuestionRequest(
    val id: String,
    val questions: List<UserQuestion>,
)
