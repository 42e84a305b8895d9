/*
 * Holds the thread, turn and cursor that params sends and parsePage checks.
 */
package cn.pridevik.astraremote

data class TurnItemsTicket(val threadId: String, val generation: Long, val turnId: String, val cursor: String)
