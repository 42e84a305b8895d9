@file:JvmName("ThreadCatalogCacheKt")

package cn.pridevik.astraremote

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
    // Locally created threads already in the fetched head keep the fetched position instead of
    // being pulled to the front.
    val unlistedCurrent = visibleCurrent.filter { current ->
        current.id in unlistedCreated && current.id !in fetchedIds
    }
    // distinctBy keeps the first occurrence, so fetched entries override older current copies.
    return (unlistedCurrent + visibleFetched + visibleCurrent).distinctBy { it.id }
}
