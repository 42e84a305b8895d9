package cn.pridevik.astraremote

/**
 * The models refresh runs through automaticCatalogRead under the startup owner.
 */
private suspend fun RemoteRepository.readCatalogAndRefreshModels(owner: StartupSyncScope) {
    automaticCatalogRead(owner) { refreshModels() }
}
