package cn.pridevik.astraremote

/**
 * Tracks which authority's catalog snapshot is complete and whether a tail was appended to it; all
 * access is synchronized.
 */
internal class ThreadCatalogCache {
    private var completed: ThreadCatalogAuthority? = null
    private var paginated = false

    @Synchronized
    fun needsSnapshot(authority: ThreadCatalogAuthority) = completed != authority

    @Synchronized
    fun hasLoadedTail(authority: ThreadCatalogAuthority) = completed == authority && paginated

    @Synchronized
    fun canRetainTail(authority: ThreadCatalogAuthority, nextHeadCursor: String?) =
        completed == authority && paginated && nextHeadCursor != null

    @Synchronized
    fun acceptedRoot(authority: ThreadCatalogAuthority, preserveTail: Boolean = false) {
        // A new authority, or a root without preserveTail, discards any earlier pagination state.
        if (completed != authority || !preserveTail) {
            paginated = false
        }
        completed = authority
    }

    @Synchronized
    fun acceptedAppend(authority: ThreadCatalogAuthority) {
        // Appends for a stale authority are ignored so they cannot mark the current catalog
        // paginated.
        if (completed == authority) paginated = true
    }

    @Synchronized
    fun clear() {
        completed = null
        paginated = false
    }
}
