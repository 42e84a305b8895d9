/*
 * Builds draft keys for new threads; for example, generation 3 gives "new-thread:3".
 */
package cn.pridevik.astraremote

internal const val NEW_THREAD_DRAFT = "new-thread"

internal fun localDraftKey(generation: Long): String {
    return "$NEW_THREAD_DRAFT:$generation"
}
