/*
 * Per-host state for display, with connected, backgroundEnabled and removing defaulting to false.
 */
package cn.pridevik.astraremote

data class HostSummary(
    val id: String,
    val name: String,
    val linked: Boolean,
    val enabled: Boolean,
    val online: Boolean,
    val pairing: Boolean,
    val connected: Boolean = false,
    val backgroundEnabled: Boolean = false,
    val removing: Boolean = false
)
