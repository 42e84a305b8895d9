/*
 * Drawer contents: pinned threads plus directory sections, both empty by default.
 */
package cn.pridevik.astraremote

data class ConversationDrawerGroups(
    val pinned: List<RemoteThread> = emptyList(),
    val directories: List<ConversationDirectoryGroup> = emptyList()
)
