package cn.pridevik.astraremote

/**
 * Passes the raw pairing string unchanged to repository.pair.
 */
internal suspend fun pairCameraCode(repository: RemoteRepository, raw: String) {
    repository.pair(raw)
}
