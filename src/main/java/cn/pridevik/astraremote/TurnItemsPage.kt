/*
 * One parsed page of turn items and the next cursor, if any.
 */
package cn.pridevik.astraremote

data class TurnItemsPage(val items: List<ChatItem>, val nextCursor: String?)
