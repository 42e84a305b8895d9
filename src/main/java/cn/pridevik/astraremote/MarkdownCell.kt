package cn.pridevik.astraremote

/**
 * One table cell: its inline runs, its column's alignment, and whether it sits in the header row.
 */
internal data class MarkdownCell(
    val runs: List<MarkdownRun>,
    val alignment: MarkdownAlignment,
    val header: Boolean,
)
