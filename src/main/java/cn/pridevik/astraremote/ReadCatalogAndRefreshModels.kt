/*
 * Runs automaticCatalogRead for the startup owner, with refreshModels as its action.
 */
package cn.pridevik.astraremote

internal suspend fun RemoteRepository.readCatalogAndRefreshModels(owner: StartupSyncScope) {
    automaticCatalogRead(owner) { refreshModels() }
}
