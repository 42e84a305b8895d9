package cn.pridevik.astraremote

/**
 * byteCount is the decoded image size, checked against dataUrl by the policy.
 */
data class ComposerImage(
    val id: String,
    val dataUrl: String,
    val byteCount: Int,
    val previewBytes: ByteArray = ByteArray(0)
)
