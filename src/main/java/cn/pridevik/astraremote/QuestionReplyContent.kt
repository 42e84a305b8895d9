/*
 * Pairs display text with the replies parsed from a message.
 */
package cn.pridevik.astraremote

data class QuestionReplyContent(val text: String, val replies: List<QuestionReply>)
