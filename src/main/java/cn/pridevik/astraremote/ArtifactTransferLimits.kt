/*
 * Fixed byte limits used when transferring artifacts.
 */
package cn.pridevik.astraremote

internal object ArtifactTransferLimits {
    /**
     * Largest accepted file size, 512 MiB.
     */
    const val MAX_FILE_BYTES: Long = 512L * 1024L * 1024L
    const val MAX_CHUNK_BYTES: Int = 1024 * 1024
    const val DISK_RESERVE_BYTES: Long = 16L * 1024L * 1024L
    const val LEGACY_MAX_BYTES: Int = 4 * 1024 * 1024
}
