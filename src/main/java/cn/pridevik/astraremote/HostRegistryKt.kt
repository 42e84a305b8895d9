@file:JvmName("HostRegistryKt")

package cn.pridevik.astraremote

const val MAX_HOSTS = 8
const val LEGACY_HOST_ID = "legacy"
const val HOST_INDEX_NAMESPACE = "host_index"
private val hostIdPattern = Regex("[A-Za-z0-9_-]{1,80}")
fun sealedRecordScope(namespace: String?): SealedRecordScope = when (namespace) {
    // The legacy host keeps the unsuffixed scope, so records stored before multiple hosts existed
    // stay readable.
    null, LEGACY_HOST_ID -> SealedRecordScope("astra_sealed_v1", "astra-remote-storage-v1")
    else -> {
        require(hostIdPattern.matches(namespace)) { "主机标识无效" }
        SealedRecordScope("astra_sealed_v1_$namespace", "astra-remote-storage-v1:$namespace")
    }
}
/**
 * Reserved names are rejected so a host id never collides with the index or account namespaces.
 */
fun validHostId(id: String): Boolean = hostIdPattern.matches(id) && id != HOST_INDEX_NAMESPACE && id != "cloud_account"

/**
 * eventId is not validated, so it may itself contain colons.
 */
fun hostNotificationIdentity(hostId: String, eventId: String): String {
    require(validHostId(hostId)) { "主机标识无效" }
    return "host:$hostId:$eventId"
}
fun hostSyncOwnership(
    id: String,
    activeId: String,
    appVisible: Boolean,
    serviceActive: Boolean,
    enabled: Boolean,
    linked: Boolean,
    backgroundEnabled: Boolean
): HostSyncOwnership = HostSyncOwnership(
    enabled && appVisible && id == activeId,
    enabled && linked && backgroundEnabled && (appVisible || serviceActive)
)
