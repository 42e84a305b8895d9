/*
 * Holds a host connection's raw state; with no arguments it describes an unpaired host with
 * storage available, zero timestamps and no desktop identity.
 */
package cn.pridevik.astraremote

data class HostConnectionMetadata(
    val pairValid: Boolean = false,
    val storageAvailable: Boolean = true,
    val lastAuthenticatedStatusAtMillis: Long = 0L,
    val lastMailboxAtMillis: Long = 0L,
    val desktopDeviceId: String? = null,
    val desktopKeyFingerprint: String? = null,
    val desktopVersion: String? = null
)
