/*
 * Immutable snapshot of the known hosts, the active host, the background listening target and the
 * last error.
 */
package cn.pridevik.astraremote

data class HostManagerState(
    val hosts: List<HostSummary> = emptyList(),
    val activeHostId: String = LEGACY_HOST_ID,
    val backgroundTitle: String = "后台监听电脑",
    val backgroundHostId: String? = null,
    val backgroundThreadId: String? = null,
    val error: String? = null,
)
