/*
 * Holds one answered question with its canonical ID string.
 */
package cn.pridevik.astraremote

data class QuestionReply(
    val questionItemId: String,
    val question: String,
    val answer: String
)
