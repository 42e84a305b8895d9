/*
 * Checks and orders the items of one turn of a thread when the remote sends them in pages. window
 * reads the turn's pagination fields into a TurnItemsWindow, with the head ids placed before the
 * other known items. params builds a page request from a TurnItemsTicket. parsePage checks that
 * the reply matches that ticket and returns the page reversed. order uses each turn's window to
 * rank that turn's items.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

object TurnItemHistory {
    const val PAGE_ITEMS = 32

    fun window(turn: JSONObject, items: List<ChatItem>): TurnItemsWindow {
        val view = turn.optString("itemsView", "full")
        require(view == "full" || view == "partial") { "电脑未返回可分页的完整内容，请更新桌面插件" }
        // A "full" view, which is also the default when itemsView is absent, needs no cursor; for
        // a duplicated id, distinct keeps its first position.
        if (view == "full") return TurnItemsWindow(orderedItemIds = items.map { it.id }.distinct())
        val pagination = turn.getJSONObject("itemPagination")
        require(pagination.getString("sortDirection") == "desc") { "工作记录分页方向无效" }
        val olderCursor = pagination.opt("olderCursor")
            .let { it as? String }
            ?.takeIf { it.isNotBlank() && it.length <= 4096 }
        // A present cursor must be valid, and hasOlder must agree with whether one exists.
        require((olderCursor != null || pagination.opt("olderCursor") == null ||
                pagination.opt("olderCursor") == JSONObject.NULL) &&
                pagination.getBoolean("hasOlder") == (olderCursor != null)) { "工作记录分页游标无效" }
        val headArray = pagination.getJSONArray("headItemIds")
        require(headArray.length() <= PAGE_ITEMS) { "工作记录前缀过大" }
        val head = (0 until headArray.length()).map { headArray.getString(it) }
        // Head ids must be unique, non-blank and each found in items, so the window never ranks an
        // id that has no item.
        require(head.distinct().size == head.size && head.all { id -> id.isNotBlank() && items.any { it.id == id } }) {
            "工作记录前缀无效"
        }
        // Items outside the head follow it in their given order; for example, head [b] with items
        // a, b, c gives b, a, c.
        val tail = items.map { it.id }.filterNot(head::contains).distinct()
        return TurnItemsWindow(olderCursor, headItemIds = head, orderedItemIds = head + tail)
    }

    fun params(ticket: TurnItemsTicket) = JSONObject()
        .put("threadId", ticket.threadId)
        .put("turnId", ticket.turnId)
        .put("cursor", ticket.cursor)
        .put("limit", PAGE_ITEMS)
        .put("sortDirection", "desc")

    fun parsePage(result: JSONObject, ticket: TurnItemsTicket): TurnItemsPage {
        if (result.has("threadId")) {
            require(result.getString("threadId") == ticket.threadId) { "工作记录所属会话不匹配" }
        }
        if (result.has("turnId")) {
            require(result.getString("turnId") == ticket.turnId) { "工作记录所属轮次不匹配" }
        }
        val data = result.getJSONArray("data")
        require(data.length() <= PAGE_ITEMS) { "电脑返回的工作记录页过大" }
        val page = (0 until data.length()).map { index ->
            val envelope = data.getJSONObject(index)
            require(envelope.getString("turnId") == ticket.turnId) { "工作记录所属轮次不匹配" }
            ThreadHistory.parseItem(envelope.getJSONObject("item"), ticket.turnId)
        }
        val next = result.opt("nextCursor")
            .let { it as? String }
            ?.takeIf { it.isNotBlank() && it.length <= 4096 }
        require(next != null || result.opt("nextCursor") == null || result.opt("nextCursor") == JSONObject.NULL) {
            "工作记录分页游标无效"
        }
        // A next cursor equal to the one just sent would request the same page again.
        require(next != ticket.cursor) { "工作记录游标重复，请重新打开会话" }
        require(page.map { it.stableKey }.distinct().size == page.size) { "工作记录页包含重复项目" }
        // The page was requested with sortDirection "desc", so reversing it puts the items in
        // ascending order.
        return TurnItemsPage(page.asReversed(), next)
    }

    fun order(items: List<ChatItem>, windows: Map<String, TurnItemsWindow>): List<ChatItem> {
        // Maps each turn id to id-to-position lookups, so that sorting does not search the id
        // lists.
        val ranks = windows.mapValues { (_, window) -> window.orderedItemIds.mapIndexed { index, id -> id to index }.toMap() }
        return items.groupBy { it.turnId }.values.flatMap { turnItems ->
            val rank = ranks[turnItems.first().turnId] ?: return@flatMap turnItems
            // Ids missing from the window get Int.MAX_VALUE and sort last, in their original
            // order, because sortedBy is stable; turns without a window keep their incoming order.
            turnItems.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
        }
    }
}
