package cn.pridevik.astraremote

/**
 * A draft as captured for sending: which draft it came from, its text and revision then, and the
 * images sent with it.
 */
data class DraftTicket(
    val threadKey: String,
    val text: String,
    val revision: Long,
    val images: List<ComposerImage>,
)
