/*
 * The pair of flags computed by hostSyncOwnership: foreground visible sync and background
 * listener.
 */
package cn.pridevik.astraremote

data class HostSyncOwnership(val visible: Boolean, val listener: Boolean)
