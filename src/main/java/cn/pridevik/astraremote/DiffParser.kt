package cn.pridevik.astraremote

enum class DiffLineKind { HEADER, HUNK, CONTEXT, ADDITION, DELETION, NOTE }

/**
 * One line of a unified diff with the old and new file line numbers it stands on (null where the
 * line does not exist on that side).
 */
data class DiffLine(
    val kind: DiffLineKind,
    val oldLine: Int?,
    val newLine: Int?,
    val text: String,
)

/**
 * Reads a unified diff ("diff --git"/"---"/"+++" headers, "@@ -a,b +c,d @@" hunks) into numbered
 * lines and the added and removed counts.
 */
object DiffParser {
    private val hunk = Regex("^@@ -(\\d+)(?:,\\d+)? \\+(\\d+)(?:,\\d+)? @@.*")

    fun parse(diff: String): ParsedDiff {
        val lines = mutableListOf<DiffLine>()
        var old = 0
        var new = 0
        var inHunk = false
        var added = 0
        var removed = 0
        // The trailing newline is dropped so the split does not yield an empty final context line.
        for (text in diff.removeSuffix("\n").split('\n')) {
            val range = hunk.matchEntire(text)
            when {
                range != null -> {
                    // "@@ -10,3 +12,4 @@" sets old to 10 and new to 12. The next context line is
                    // numbered 10/12, the one after 11/13.
                    old = range.groupValues[1].toInt()
                    new = range.groupValues[2].toInt()
                    inHunk = true
                    lines += DiffLine(DiffLineKind.HUNK, null, null, text)
                }
                // Lines before the first hunk are headers. A "diff " line ends the hunk, so the
                // next file's "---"/"+++" lines count as headers, not deletions or additions.
                !inHunk || text.startsWith("diff ") -> {
                    inHunk = false
                    lines += DiffLine(DiffLineKind.HEADER, null, null, text)
                }
                text.startsWith("+") -> {
                    added++
                    lines += DiffLine(DiffLineKind.ADDITION, null, new++, text)
                }
                text.startsWith("-") -> {
                    removed++
                    lines += DiffLine(DiffLineKind.DELETION, old++, null, text)
                }
                // A "\ No newline" note advances neither line number.
                text.startsWith("\\") -> lines += DiffLine(DiffLineKind.NOTE, null, null, text)
                else -> lines += DiffLine(DiffLineKind.CONTEXT, old++, new++, text)
            }
        }
        return ParsedDiff(lines, added, removed)
    }
}
