/*
 * Reports artifact download progress; fraction clamps received/size to 0..1, treating zero size as
 * done.
 */
package cn.pridevik.astraremote

data class ArtifactDownloadProgress(val name: String, val received: Long, val size: Long) {
    val fraction: Float
        get() = if (size == 0L) 1f else (received.toDouble() / size).toFloat().coerceIn(0f, 1f)
}
