/*
 * Models the rows of a conversation view as four kinds, each with a string key joining a kind
 * prefix and turn id.
 */
package cn.pridevik.astraremote

sealed interface ConversationRow {
    val key: String

    data class Message(val item: ChatItem) : ConversationRow {
        override val key: String = "message:${item.turnId}:${item.id}"
    }

    data class Activity(
        val turnId: String,
        val items: List<ChatItem>,
        val finalAnswerStarted: Boolean,
        val cancelled: Boolean,
    ) : ConversationRow {
        /**
         * The key uses the first item's id, so items must be non-empty or construction throws.
         */
        override val key: String = "work:$turnId:${items.first().id}"
    }

    data class Files(
        val turnId: String,
        val diffs: Map<String, String>,
    ) : ConversationRow {
        override val key: String = "files:$turnId"
    }

    data class ItemHistory(
        val turnId: String,
        val window: TurnItemsWindow,
    ) : ConversationRow {
        override val key: String = "item-history:$turnId"
    }
}
