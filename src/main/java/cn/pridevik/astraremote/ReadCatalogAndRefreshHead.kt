package cn.pridevik.astraremote

/**
 * The head refresh runs through automaticCatalogRead under the startup owner.
 */
private suspend fun RemoteRepository.readCatalogAndRefreshHead(owner: StartupSyncScope) {
    automaticCatalogRead(owner) { refreshThreadHead() }
}
