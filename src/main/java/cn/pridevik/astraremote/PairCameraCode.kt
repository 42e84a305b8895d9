package cn.pridevik.astraremote

/**
 * Passes the scanned text to pairing unchanged; any parsing or validation happens in the
 * repository.
 */
private suspend fun pairCameraCode(repository: RemoteRepository, raw: String) {
    repository.pair(raw)
}
