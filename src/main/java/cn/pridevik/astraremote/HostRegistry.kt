/*
 * Holds the remote hosts and the active host as an immutable value. Each edit returns a new
 * registry, and the init block re-checks it, so an invalid state throws IllegalArgumentException.
 * encode and decode convert it to and from a versioned JSON object. The top-level helpers turn
 * host IDs into storage scopes, notification identities and sync ownership flags.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class HostRegistry(val hosts: List<HostRecord>, val activeHostId: String) {
    init {
        // Zero hosts is never allowed, which is why remove adds a fallback host when the last one
        // goes.
        require(hosts.size in 1..MAX_HOSTS) { "主机数量无效" }
        // Names are only length-checked here, while rename also rejects control characters, so a
        // decoded name may hold characters that rename would refuse.
        require(hosts.all { validHostId(it.id) && it.name.length <= 80 } &&
            hosts.map { it.id }.distinct().size == hosts.size) { "主机记录无效" }
        require(activeHostId in hosts.map { it.id }) { "当前主机不存在" }
    }

    /**
     * The version written here is 1, the same value decode requires.
     */
    fun encode(): JSONObject = JSONObject().put("v", 1).put("activeHostId", activeHostId).put(
        "hosts", JSONArray().apply {
            hosts.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("enabled", it.enabled)) }
        }
    )

    fun add(id: String): HostRegistry {
        require(hosts.size < MAX_HOSTS) { "最多添加 8 台主机" }
        require(validHostId(id) && hosts.none { it.id == id }) { "主机标识重复或无效" }
        // The added host becomes active at once.
        return HostRegistry(hosts + HostRecord(id), id)
    }

    fun select(id: String): HostRegistry {
        require(hosts.any { it.id == id }) { "主机不存在" }
        return copy(activeHostId = id)
    }

    fun rename(id: String, value: String): HostRegistry {
        require(hosts.any { it.id == id }) { "主机不存在" }
        val name = value.trim()
        // Trimming comes before the checks, so "  a " is stored as "a"; an empty name passes.
        require(name.length <= 80 && name.none(Char::isISOControl)) { "主机名称无效" }
        return copy(hosts = hosts.map { if (it.id == id) it.copy(name = name) else it })
    }

    fun enable(id: String, enabled: Boolean): HostRegistry {
        require(hosts.any { it.id == id }) { "主机不存在" }
        return copy(hosts = hosts.map { if (it.id == id) it.copy(enabled = enabled) else it })
    }

    fun remove(id: String, fallbackId: String): HostRegistry {
        require(hosts.any { it.id == id }) { "主机不存在" }
        val remaining = hosts.filterNot { it.id == id }
        // Removing the last host replaces it with a fresh fallback host
        val nextHosts = remaining.ifEmpty {
            // fallbackId is only checked and used when the removed host was the last one.
            require(validHostId(fallbackId) && fallbackId != id) { "主机标识无效" }
            listOf(HostRecord(fallbackId))
        }
        // If the removed host was active, the first host left takes over; removing active B from
        // [A, B, C] makes A active.
        val nextActive = if (activeHostId !in nextHosts.map { it.id }) {
            nextHosts.first().id
        } else {
            activeHostId
        }
        return HostRegistry(nextHosts, nextActive)
    }

    companion object {
        fun initial(): HostRegistry = HostRegistry(listOf(HostRecord(LEGACY_HOST_ID)), LEGACY_HOST_ID)

        @Throws(JSONException::class)
        fun decode(record: JSONObject): HostRegistry {
            // An empty object is read as a fresh registry with only the legacy host.
            if (record.length() == 0) return initial()
            require(record.getInt("v") == 1) { "主机记录版本不支持" }
            val array = record.getJSONArray("hosts")
            require(array.length() in 1..MAX_HOSTS) { "主机数量无效" }
            val hosts = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // A missing name takes optString's default; a missing enabled flag reads as true.
                HostRecord(item.getString("id"), item.optString("name"), item.optBoolean("enabled", true))
            }
            return HostRegistry(hosts, record.getString("activeHostId"))
        }
    }
}

const val MAX_HOSTS = 8
const val LEGACY_HOST_ID = "legacy"
const val HOST_INDEX_NAMESPACE = "host_index"
private val hostIdPattern = Regex("[A-Za-z0-9_-]{1,80}")
/**
 * Null and the legacy ID share the unsuffixed names. Other namespaces are only pattern-checked, so
 * reserved namespaces such as HOST_INDEX_NAMESPACE pass here.
 */
fun sealedRecordScope(namespace: String?): SealedRecordScope = when (namespace) {
    null, LEGACY_HOST_ID -> SealedRecordScope("astra_sealed_v1", "astra-remote-storage-v1")
    else -> {
        require(hostIdPattern.matches(namespace)) { "主机标识无效" }
        SealedRecordScope("astra_sealed_v1_$namespace", "astra-remote-storage-v1:$namespace")
    }
}
/**
 * Excluding both reserved namespaces means a host ID never equals either of them.
 */
fun validHostId(id: String): Boolean = hostIdPattern.matches(id) && id != HOST_INDEX_NAMESPACE && id != CLOUD_ACCOUNT_NAMESPACE

/**
 * eventId is not validated and is joined as given.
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
