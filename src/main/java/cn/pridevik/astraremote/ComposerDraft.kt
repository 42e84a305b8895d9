/*
 * Holds one thread's unsent text, its edit revision and attached images.
 */
package cn.pridevik.astraremote

data class ComposerDraft(
    val text: String = "",
    val revision: Long = 0,
    val images: List<ComposerImage> = emptyList()
)
