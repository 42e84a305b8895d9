/*
 * Host entry keyed by id, with an empty default name and enabled by default.
 */
package cn.pridevik.astraremote

data class HostRecord(
    val id: String,
    val name: String = "",
    val enabled: Boolean = true,
)
