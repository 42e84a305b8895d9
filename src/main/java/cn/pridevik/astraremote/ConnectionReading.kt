/*
 * Bundles host connection metadata with two timestamps taken together.
 */
package cn.pridevik.astraremote

internal data class ConnectionReading(val metadata: HostConnectionMetadata, val now: Long, val wallNow: Long)
