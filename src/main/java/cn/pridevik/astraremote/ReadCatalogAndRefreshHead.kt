/*
 * Runs automaticCatalogRead for the startup owner, with refreshThreadHead as its action.
 */
package cn.pridevik.astraremote

internal suspend fun RemoteRepository.readCatalogAndRefreshHead(owner: StartupSyncScope) {
    automaticCatalogRead(owner) { refreshThreadHead() }
}
