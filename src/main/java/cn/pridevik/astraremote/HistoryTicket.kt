/*
 * Describes one history load by thread id, a Long generation, its load kind and an optional
 * cursor.
 */
package cn.pridevik.astraremote

data class HistoryTicket(
    val threadId: String,
    val generation: Long,
    val kind: HistoryLoadKind,
    val cursor: String?
)
