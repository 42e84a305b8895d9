/*
 * Suspending wrapper that forwards the selected thread id to the repository's openThread.
 */
package cn.pridevik.astraremote

private suspend fun openThreadForSelection(repository: RemoteRepository, id: String) {
    repository.openThread(id)
}
