/*
 * Groups the indicator tones and text labels for one host connection's status display, kept
 * alongside the raw metadata record.
 */
package cn.pridevik.astraremote

internal data class HostConnectionDetails(
    val connectionTone: ConnectionIndicatorTone,
    val connectionLabel: String,
    val encryptionTone: ConnectionIndicatorTone,
    val encryptionLabel: String,
    val relayLabel: String,
    val desktopLabel: String,
    val synchronizationLabel: String,
    val controlLabel: String,
    val lastSyncLabel: String,
    val metadata: HostConnectionMetadata
)
