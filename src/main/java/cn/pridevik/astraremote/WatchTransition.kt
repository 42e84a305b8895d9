/*
 * Pairs the next session state with the events it accepted.
 */
package cn.pridevik.astraremote

data class WatchTransition(
    val session: WatchSession,
    val accepted: List<WatchEvent> = emptyList(),
)
