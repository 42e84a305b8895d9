/*
 * One named directory section of conversation threads, with its expanded state.
 */
package cn.pridevik.astraremote

data class ConversationDirectoryGroup(
    val key: String,
    val name: String,
    val parentLabel: String? = null,
    val threads: List<RemoteThread>,
    val expanded: Boolean
)
