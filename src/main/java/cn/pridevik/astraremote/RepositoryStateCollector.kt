/*
 * On each state emission, it refreshes the manager's owners and publishes, all while holding the
 * manager's lock.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.flow.FlowCollector

internal class RepositoryStateCollector(
    private val manager: HostManager,
    private val record: HostRecord,
    private val repository: RemoteRepository,
) : FlowCollector<RemoteState> {
    override suspend fun emit(value: RemoteState) {
        // Emissions are ignored when the map no longer holds this exact repository for the id.
        synchronized(manager.lock) { if (manager.repositories[record.id] !== repository) return; manager.refreshOwners(); manager.publish() }
    }
}
