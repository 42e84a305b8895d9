package cn.pridevik.astraremote

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemoteRepository(private val scope: CoroutineScope) {
    private val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState.asStateFlow()
    private val approvalStateLock = Any()
    private val transportGeneration = AtomicLong(0)
    private val threadCatalogGeneration = AtomicLong(0)
    private val threadCatalogReads = ScopedReadGate()
    private val threadCatalogCache = ThreadCatalogCache()
    private val catalogProgressTicket = AtomicLong(0)

    @Volatile
    private var disposed = false

    @Volatile
    private var enabled = false

    private var pinnedThreadHydrationJob: Job? = null
    private val unlistedCreatedThreadIds = LinkedHashMap<String, Long>()

    private suspend fun loadThreads(
        append: Boolean,
        onlyIfMissing: Boolean = false,
        retainLoadedPages: Boolean = false,
    ) {
        val read = synchronized(approvalStateLock) {
            val snapshot = state.value
            // Opportunistic loads give up quietly unless the session is fully usable. Explicit
            // loads go on to requireConnection instead.
            if (onlyIfMissing && (
                    disposed ||
                        !enabled ||
                        !snapshot.connected ||
                        !snapshot.linked ||
                        !snapshot.desktopOnline ||
                        !snapshot.sharedSession ||
                        snapshot.cloudLoginRequired
                    )
            ) {
                return
            }
            requireConnection()
            val params = JSONObject().put("limit", 100)
            if (append) {
                // An append without a stored cursor has no next page, so it returns before any
                // state changes.
                val cursor = snapshot.nextThreadCursor ?: return
                params.put("cursor", cursor) ?: return
            }
            val accountGeneration = transportGeneration.get()
            val pairId = link()?.optString("linkId")
            val epochId = snapshot.sharedConnectionEpoch
            val selected = snapshot.projectRoots.toList()
            val authority = ThreadCatalogAuthority(accountGeneration, pairId, epochId, selected)
            // Skip the read when the cache already holds a snapshot for this
            // exact account, link, epoch and root list.
            if (onlyIfMissing && !threadCatalogCache.needsSnapshot(authority)) return
            // A null result means the gate refuses to start a read for this authority, and no
            // loading flag or ticket is set.
            val generation = threadCatalogReads.begin(authority) ?: return
            val preserveTail = !append &&
                retainLoadedPages &&
                threadCatalogCache.hasLoadedTail(authority)
            val catalogGeneration = if (append) {
                threadCatalogGeneration.get()
            } else {
                // A first-page load bumps the catalog generation, which makes any append or
                // hydration still in flight with the old value fail its recheck. An append reuses
                // the current generation so it only lands on the catalog it extends.
                threadCatalogGeneration.incrementAndGet().also {
                    // A first-page reload supersedes any running pinned hydration.
                    pinnedThreadHydrationJob?.cancel()
                }
            }
            val progressTicket = catalogProgressTicket.incrementAndGet()
            mutableState.update {
                it.copy(loadingMoreThreads = true)
            }
            ThreadCatalogRead(
                snapshot,
                accountGeneration,
                pairId,
                catalogGeneration,
                progressTicket,
                params,
                generation,
                authority,
                preserveTail,
            )
        }
        val snapshot = read.selected
        val accountGeneration = read.transport
        val pairId = read.pairId
        val catalogGeneration = read.catalog
        // The lock is released while the RPC runs, so any of the captured generations, epoch,
        // roots or link may change before the reply arrives.
        try {
            val result = rpc("thread/list", read.params)
            val data = result.optJSONArray("data") ?: result.optJSONArray("threads")
                ?: throw IllegalArgumentException("电脑返回了无效的会话目录")
            // JSON null, a blank string and the literal "null" all mean there is no next page. A
            // non-string value or one longer than 4096 characters rejects the whole reply.
            val nextCursor = result.opt("nextCursor")
                ?.takeUnless { it == JSONObject.NULL }
                ?.let {
                    (it as? String)?.takeIf { cursor -> cursor.length <= 4096 }
                        ?: throw IllegalArgumentException("电脑返回了无效的目录分页")
                }
                ?.takeUnless { it.isBlank() || it == "null" }
            // A missing "id" makes getString throw, which fails the whole page. An empty name
            // falls back to the first 70 characters of the preview, then to a fixed placeholder.
            val all = objects(data).map { item ->
                RemoteThread(item.getString("id"), item.optString("name").ifBlank {
                    item.optString("preview").take(70).ifBlank { "未命名会话" }
                }, item.optString("cwd"))
            }
            // Threads whose cwd lies outside the roots captured at request time are never merged.
            val visible = all.filter {
                conversationWithinAllowedRoots(it.cwd, snapshot.projectRoots)
            }
            // Every value captured before the request is rechecked under the lock. A mismatch in
            // any of them means a newer transport, catalog reload, epoch, root list or link has
            // taken over, and the reply is dropped.
            val reconciledThreadIds = synchronized(approvalStateLock) {
                if (
                    !disposed &&
                    enabled &&
                    transportGeneration.get() == accountGeneration &&
                    threadCatalogGeneration.get() == catalogGeneration &&
                    state.value.sharedConnectionEpoch == snapshot.sharedConnectionEpoch &&
                    state.value.projectRoots == snapshot.projectRoots &&
                    link()?.optString("linkId") == pairId
                ) {
                    // Merge into the current state rather than the snapshot
                    // captured when the request started.
                    val pruneNow = SystemClock.elapsedRealtime()
                    // Markers carry an elapsedRealtime deadline. Expired ones are pruned before
                    // the merge, so they no longer shield their threads.
                    unlistedCreatedThreadIds.entries.removeAll { (_, deadline) -> deadline <= pruneNow }
                    // Only a refresh whose head can retain the loaded tail merges
                    // into it; everything else rebuilds the catalog.
                    val mergeHead = read.preserveTail && threadCatalogCache.canRetainTail(
                        read.authority,
                        nextCursor,
                    )
                    mutableState.update { current ->
                        current.copy(
                            threads = if (mergeHead) {
                                // Replace the head while keeping the rows
                                // already loaded behind it.
                                mergeConversationHead(
                                    current.threads,
                                    visible,
                                    current.projectRoots,
                                    unlistedCreatedThreadIds.keys,
                                )
                            } else {
                                mergeConversationCatalog(
                                    current.threads,
                                    visible,
                                    append,
                                    current.conversationDrawer,
                                    current.projectRoots,
                                    unlistedCreatedThreadIds.keys,
                                )
                            },
                            nextThreadCursor = (
                                if (mergeHead) current.nextThreadCursor else null
                            ) ?: nextCursor,
                        )
                    }
                    // Drop created-thread markers the desktop has now returned
                    // or that are no longer in the list.
                    val knownThreadIds = visible.mapTo(mutableSetOf()) { it.id }
                    // A created thread that appears in the returned list no longer needs its
                    // marker. A marker whose thread has left the state is dropped as well.
                    unlistedCreatedThreadIds.keys.removeAll { it in knownThreadIds }
                    val stateThreadIds = state.value.threads.mapTo(mutableSetOf()) { it.id }
                    unlistedCreatedThreadIds.keys.retainAll { it in stateThreadIds }
                    if (append) {
                        threadCatalogCache.acceptedAppend(read.authority)
                    } else {
                        threadCatalogCache.acceptedRoot(read.authority, mergeHead)
                    }
                    // An append returns null, so hydration compares against the full current list.
                    // A reload returns only this page's IDs.
                    if (append) null else visible.mapTo(mutableSetOf()) { it.id }
                } else {
                    // A stale request must not complete this catalog.
                    return
                }
            }
            // For a reload, hydrate pinned IDs this snapshot did not return;
            // for append, hydrate pinned IDs missing from the current list.
            hydratePinnedThreads(reconciledThreadIds)
        } finally {
            // This runs on every exit, including the early return for a stale reply and a thrown
            // RPC error, so the read gate is always released for this flight.
            synchronized(approvalStateLock) {
                threadCatalogReads.finish(read.flightTicket)
                // Only the latest read clears the loading flag. If an older read finishes after a
                // newer one has started, the ticket differs and the flag stays set.
                if (
                    catalogProgressTicket.get() == read.progressTicket &&
                    transportGeneration.get() == accountGeneration
                ) {
                    mutableState.update { current ->
                        current.copy(loadingMoreThreads = false)
                    }
                }
            }
        }
    }

    private fun hydratePinnedThreads(returnedThreadIds: Set<String>? = null) {
        // Any earlier hydration is cancelled before these checks, so an early return still leaves
        // nothing running.
        pinnedThreadHydrationJob?.cancel()
        val snapshot = state.value
        if (
            !enabled ||
            disposed ||
            !snapshot.linked ||
            !snapshot.desktopOnline
        ) return
        // Collect pinned IDs that are not yet present.
        val missing = snapshot.conversationDrawer.pinnedThreadIds
            .filter { id ->
                if (returnedThreadIds == null) {
                    // Here a pinned ID counts as missing only when no loaded row has it.
                    snapshot.threads.none { it.id == id }
                } else {
                    id !in returnedThreadIds
                }
            }
        if (missing.isEmpty()) return
        val generation = threadCatalogGeneration.get()
        val transport = transportGeneration.get()
        // Without a link ID there is nothing to tag the hydration with, so none is started.
        val linkId = link()?.optString("linkId") ?: return
        pinnedThreadHydrationJob = scope.launch {
            pinnedThreadHydration(
                missing, snapshot, transport, generation, linkId,
            )
        }
    }
}
