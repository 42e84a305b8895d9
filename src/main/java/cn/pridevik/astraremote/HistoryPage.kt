/*
 * Holds one page of chat history: turn ids, items, per-turn statuses, item windows and a nullable
 * next-page cursor.
 */
package cn.pridevik.astraremote

data class HistoryPage(
    val turnIds: List<String>,
    val items: List<ChatItem>,
    val nextCursor: String?,
    val turnStatuses: Map<String, String>,
    val itemWindows: Map<String, TurnItemsWindow> = emptyMap()
)
