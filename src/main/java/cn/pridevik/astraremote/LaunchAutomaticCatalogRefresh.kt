/*
 * Starts two separate catalog-reading coroutines in the caller's scope for the given startup
 * owner.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LaunchAutomaticCatalogRefresh(
    private val repository: RemoteRepository,
    private val owner: StartupSyncScope
) {
    operator fun invoke(scope: CoroutineScope): Job {
        scope.launch {
            repository.readCatalogAndRefreshHead(owner)
        }
        // Only the models job is returned, so cancelling or joining it does not affect the head
        // refresh.
        return scope.launch {
            repository.readCatalogAndRefreshModels(owner)
        }
    }
}
