/*
 * Fetches metadata for pinned conversations missing from the thread list and merges it into
 * repository state one batch at a time. Each batch reads its threads concurrently. Then, under the
 * approval lock, it checks that the repository, transport generation, catalog generation, project
 * roots and link id are unchanged before merging. A mismatch returns at once and abandons every
 * later batch.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

import org.json.JSONObject

internal suspend fun CoroutineScope.hydratePinnedMissing(
    repository: RemoteRepository,
    missing: List<String>,
    selected: RemoteState,
    transport: Long,
    catalog: Long,
    pairId: String?
) {
    // Hydrate at most 32 pinned threads, reading four at a time.
    missing.take(32).chunked(4).forEach { batch ->
        ensureActive()
        // coroutineScope waits for all reads in the batch, so state is touched only once the whole
        // batch has finished.
        val fetched = coroutineScope {
            batch.map { id ->
                async {
                    val thread = try {
                        repository.rpc("thread/read", JSONObject().put("threadId", id).put("includeTurns", false))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    ensureActive()
                    pinnedConversationMetadata(thread, id, selected.projectRoots)
                }
            }.awaitAll().filterNotNull()
        }
        synchronized(repository.approvalStateLock) {
            if (repository.disposed || !repository.enabled || repository.transportGeneration.get() != transport ||
                repository.threadCatalogGeneration.get() != catalog || repository.state.value.projectRoots != selected.projectRoots ||
                repository.link()?.optString("linkId") != pairId
            ) return
            // The merge reads the current state inside update, so fetched entries are combined
            // with any thread changes made while the batch was in flight.
            repository.mutableState.update { state ->
                state.copy(
                    threads = mergeHydratedPinnedConversations(
                        state.threads,
                        fetched,
                        state.conversationDrawer,
                        state.projectRoots
                    )
                )
            }
        }
    }
}
