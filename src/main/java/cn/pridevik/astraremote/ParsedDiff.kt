/*
 * Holds a diff's lines together with its added and removed line counts, as given by the caller.
 */
package cn.pridevik.astraremote

data class ParsedDiff(
    val lines: List<DiffLine>,
    val added: Int,
    val removed: Int,
)
