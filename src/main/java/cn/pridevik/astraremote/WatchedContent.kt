/*
 * Bundles a history window, its chat items, a nullable active turn id, a control flag and optional
 * canonical key sets.
 */
package cn.pridevik.astraremote

internal data class WatchedContent(
    val history: HistoryWindow,
    val items: List<ChatItem>,
    val activeTurnId: String?,
    val canControl: Boolean,
    val canonicalItemKeys: Set<String> = emptySet(),
    val canonicalTurnIds: Set<String> = emptySet()
)
