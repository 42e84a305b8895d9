/*
 * Turns terminal output into plain display text plus a list of styled runs over that text. parse
 * walks the input once, keeping a current style and a cursor column. It writes printable
 * characters into a per-line cell buffer, so carriage returns, backspaces and erase-in-line can
 * overwrite earlier cells. Each newline, and the end of input, flushes the buffer into the text
 * and merges equal-style cells into runs. Escape sequences are never shown: SGR updates the style
 * through sgr, erase-in-line edits the buffer, and string-type sequences are skipped by
 * skipString.
 */
package cn.pridevik.astraremote

/** Parses terminal control sequences into display text and SGR style spans. */
object TerminalParser {
    /**
     * Eight ARGB colors, indexed by the SGR offset for 30–37 and 40–47 and by palette indices 0–7;
     * toInt keeps the alpha bits by wrapping to a negative Int.
     */
    private val normal = intArrayOf(
        0xff64748b.toInt(), 0xffe06c75.toInt(), 0xff70c990.toInt(), 0xffe8c36a.toInt(),
        0xff78a9ff.toInt(), 0xffc59bdf.toInt(), 0xff73c7c9.toInt(), 0xffe2e8f0.toInt()
    )

    /**
     * Counterparts used for SGR 90–97 and 100–107 and for palette indices 8–15.
     */
    private val bright = intArrayOf(
        0xff94a3b8.toInt(), 0xffff8c91.toInt(), 0xffa3e6b8.toInt(), 0xffffdc91.toInt(),
        0xffa5c6ff.toInt(), 0xffe2b7ff.toInt(), 0xffa2e8ed.toInt(), 0xffffffff.toInt()
    )

    fun parse(source: String): TerminalOutput {
        val text = StringBuilder()
        val runs = ArrayList<TerminalRun>()
        val cells = ArrayList<Cell>()
        var style = TerminalStyle()
        // Cursor position within cells; after a carriage return or backspace it points inside the
        // buffer, so later characters overwrite existing cells.
        var column = 0
        var index = 0

        // Appends the buffered line to text and records a run each time the style changes between
        // cells; default-style stretches produce no run. Example: with text length 10, cells a and
        // b in the default style then c in bold give one run 12..13.
        fun flush(newline: Boolean) {
            var runStart = text.length
            var runStyle: TerminalStyle? = null
            for (cell in cells) {
                if (runStyle != cell.style) {
                    if (runStyle != null && runStyle != TerminalStyle()) {
                        runs += TerminalRun(runStart, text.length, runStyle)
                    }
                    runStart = text.length
                    runStyle = cell.style
                }
                text.append(cell.char)
            }
            if (runStyle != null && runStyle != TerminalStyle()) {
                runs += TerminalRun(runStart, text.length, runStyle)
            }
            // The newline is appended after runs are recorded, so no run covers it.
            if (newline) text.append('\n')
            cells.clear()
        }

        // Pads with default-style spaces when the cursor is past the line end (column 5 on a
        // 2-cell line adds 3), overwrites when inside it, then advances.
        fun place(character: Char) {
            while (cells.size < column) cells += Cell(' ', TerminalStyle())
            if (column < cells.size) {
                cells[column] = Cell(character, style)
            } else {
                cells += Cell(character, style)
            }
            column += 1
        }

        while (index < source.length) {
            val character = source[index++]
            when (character) {
                '\u001b', '\u009b' -> {
                    // The C1 byte 0x9b counts as ESC [; an ESC at the very end of input stops
                    // parsing.
                    val marker = if (character == '\u009b') '[' else source.getOrNull(index++) ?: break
                    when (marker) {
                        '[' -> {
                            val start = index
                            // Scans parameter and intermediate bytes up to the first final byte in
                            // @..~; an unterminated sequence ends parsing and drops the rest of
                            // the input.
                            while (index < source.length && source[index] !in '@'..'~') index += 1
                            if (index >= source.length) break
                            val final = source[index++]
                            // Excludes the final byte, e.g. ESC[1;31m gives "1;31".
                            val parameters = source.substring(start, index - 1)
                            // Only SGR changes the style; parameter strings over 200 characters
                            // are ignored.
                            if (parameters.length <= 200 && final == 'm') {
                                style = sgr(style, parameters)
                            }
                            if (final == 'K') {
                                // Erase-in-line: 0 drops cells from the cursor onward, 1 blanks
                                // from the start through the cursor in the current style, and 2
                                // empties the line and returns to column 0. Empty or non-numeric
                                // parameters count as 0, and other values do nothing.
                                when (parameters.toIntOrNull() ?: 0) {
                                    0 -> while (cells.size > column) cells.removeAt(cells.lastIndex)
                                    1 -> for (position in 0 until minOf(column + 1, cells.size)) {
                                        cells[position] = Cell(' ', style)
                                    }
                                    2 -> {
                                        cells.clear()
                                        column = 0
                                    }
                                }
                            }
                        }
                        ']', 'P', 'X', '^', '_' -> index = skipString(
                            source, index, allowBell = marker == ']'
                        )
                        else -> if (marker in ' '..'/') {
                            // ESC plus an intermediate byte consumes input up to and including the
                            // first byte in 0..~; any other byte after ESC is consumed as the
                            // marker and discarded.
                            while (index < source.length && source[index++] !in '0'..'~') {}
                        }
                    }
                }
                '\u009d' -> index = skipString(source, index, allowBell = true)
                '\u0090', '\u0098', '\u009e', '\u009f' -> index = skipString(
                    source, index, allowBell = false
                )
                '\n' -> {
                    // A newline commits the line before the cursor goes back to column 0.
                    flush(true)
                    column = 0
                }
                '\r' -> if (source.getOrNull(index) != '\n') column = 0
                '\b' -> if (column > 0) column -= 1
                '\t' -> place(character)
                else -> if (character >= ' ' && character !in '\u007f'..'\u009f' &&
                    character !in '\u202a'..'\u202e' && character !in '\u2066'..'\u2069'
                ) place(character)
            }
        }
        // Commits a trailing line that has no newline.
        flush(false)
        return TerminalOutput(text.toString(), runs)
    }

    /**
     * Returns the index just past the terminator: ST, written as 0x9c or ESC \, or BEL only when
     * allowBell is set. With no terminator it consumes the rest of the input.
     */
    private fun skipString(source: String, start: Int, allowBell: Boolean): Int {
        var index = start
        while (index < source.length) {
            if (allowBell && source[index] == '\u0007') return index + 1
            if (source[index] == '\u009c') return index + 1
            if (source[index] == '\u001b' && source.getOrNull(index + 1) == '\\') return index + 2
            index += 1
        }
        return source.length
    }

    /**
     * One position in the current line buffer.
     */
    private data class Cell(val char: Char, val style: TerminalStyle)

    private fun sgr(initial: TerminalStyle, parameters: String): TerminalStyle {
        /**
         * Turns colon sub-parameters into semicolons after dropping an empty color-space field, so
         * "38:2::255:0:0" becomes 38;2;255;0;0. Blank input means reset (0), empty fields read as
         * 0, and non-numeric ones become -1, which matches no case.
         */
        val values = parameters
            .replace(Regex("""([34]8):2::"""), "$1;2;")
            .replace(':', ';')
            .let { if (it.isBlank()) "0" else it }
            .split(';')
            .map { if (it.isEmpty()) 0 else it.toIntOrNull() ?: -1 }
        /**
         * Starts from the incoming style, so attributes build up across sequences until a reset.
         */
        var style = initial
        var index = 0
        while (index < values.size) {
            when (val parameter = values[index++]) {
                0 -> style = TerminalStyle()
                1 -> style = style.copy(bold = true)
                2 -> style = style.copy(faint = true)
                3 -> style = style.copy(italic = true)
                4 -> style = style.copy(underline = true)
                22 -> style = style.copy(bold = false, faint = false)
                23 -> style = style.copy(italic = false)
                24 -> style = style.copy(underline = false)
                39 -> style = style.copy(foreground = null)
                49 -> style = style.copy(background = null)
                in 30..37 -> style = style.copy(foreground = normal[parameter - 30])
                in 40..47 -> style = style.copy(background = normal[parameter - 40])
                in 90..97 -> style = style.copy(foreground = bright[parameter - 90])
                in 100..107 -> style = style.copy(background = bright[parameter - 100])
                // Mode 5 reads one palette index and mode 2 reads three components in 0..255.
                // Missing or out-of-range values leave the style unchanged, but the values read
                // are still consumed.
                38, 48 -> {
                    val mode = values.getOrNull(index++)
                    val color = when (mode) {
                        5 -> values.getOrNull(index++)?.let { indexed(it) }
                        2 -> {
                            val red = values.getOrNull(index++)
                            val green = values.getOrNull(index++)
                            val blue = values.getOrNull(index++)
                            if (red != null && green != null && blue != null &&
                                red in 0..255 && green in 0..255 && blue in 0..255
                            ) rgb(red, green, blue) else null
                        }
                        else -> null
                    }
                    if (color != null) {
                        style = if (parameter == 38) {
                            style.copy(foreground = color)
                        } else {
                            style.copy(background = color)
                        }
                    }
                }
            }
        }
        return style
    }

    /**
     * Maps 256-color palette indices. In the 16..231 cube, 196 gives offset 180, which picks steps
     * 5, 0 and 0 for rgb(255, 0, 0); the gray ramp runs from 8 at index 232 to 238 at 255.
     */
    private fun indexed(index: Int): Int? = when (index) {
        in 0..7 -> normal[index]
        in 8..15 -> bright[index - 8]
        in 16..231 -> {
            val steps = intArrayOf(0, 95, 135, 175, 215, 255)
            val offset = index - 16
            rgb(steps[offset / 36], steps[(offset / 6) % 6], steps[offset % 6])
        }
        in 232..255 -> {
            val gray = 8 + (index - 232) * 10
            rgb(gray, gray, gray)
        }
        else -> null
    }

    /**
     * Packs the components as opaque ARGB; callers keep each one in 0..255 so the fields don't
     * overlap.
     */
    private fun rgb(red: Int, green: Int, blue: Int): Int =
        0xff000000.toInt() or (red shl 16) or (green shl 8) or blue
}
