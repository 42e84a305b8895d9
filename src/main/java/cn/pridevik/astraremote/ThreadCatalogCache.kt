/*
 * Records, under the instance lock, which authority last had a root snapshot accepted and whether
 * pages were appended after it, so callers can choose between refetching and keeping the loaded
 * tail. An append only counts after acceptedRoot for the same authority.
 */
package cn.pridevik.astraremote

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
        // A different authority, or a root without preserveTail, resets the tail flag; the same
        // authority with preserveTail true keeps paginated as it was.
        if (completed != authority || !preserveTail) {
            paginated = false
        }
        completed = authority
    }

    @Synchronized
    fun acceptedAppend(authority: ThreadCatalogAuthority) {
        if (completed == authority) paginated = true
    }

    @Synchronized
    fun clear() {
        completed = null
        paginated = false
    }
}

// Unlisted locally created threads come first, then the fetched head, then the rest; duplicates by id are dropped.
fun mergeConversationHead(
    current: List<RemoteThread>,
    fetched: List<RemoteThread>,
    roots: List<String>,
    unlistedCreated: Set<String>
): List<RemoteThread> {
    val visibleCurrent = current.filter { conversationWithinAllowedRoots(it.cwd, roots) }
    val visibleFetched = fetched.filter { conversationWithinAllowedRoots(it.cwd, roots) }
    val fetchedIds = visibleFetched.map(RemoteThread::id).toSet()
    // A current thread goes ahead of the fetched head only if it is in unlistedCreated and the
    // fetch did not return it.
    val unlistedCurrent = visibleCurrent.filter { current ->
        current.id in unlistedCreated && current.id !in fetchedIds
    }
    // distinctBy keeps the first occurrence, so fetched copies replace older current ones.
    return (unlistedCurrent + visibleFetched + visibleCurrent).distinctBy { it.id }
}
