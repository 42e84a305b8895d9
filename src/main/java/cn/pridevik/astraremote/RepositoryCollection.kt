/*
 * Suspends while collecting a repository's state flow, passing each emission to a
 * RepositoryStateCollector.
 */
package cn.pridevik.astraremote

internal suspend fun collectRepositoryState(repository: RemoteRepository, manager: HostManager, record: HostRecord) {
    repository.state.collect(RepositoryStateCollector(manager, record, repository))
}
