/*
 * Turns Markdown text into a list of MarkdownBlock values using the commonmark parser with GFM
 * tables and strikethrough, and flattens inline content into styled MarkdownRun spans. parse
 * creates one Budget per call and walks the top-level nodes through block. block recurses into
 * containers and calls inline for paragraphs, headings and table cells. Both walks share that
 * Budget, so one node count covers the whole document. Oversized input, or any exception including
 * a budget overrun, falls back to a single Plain block holding the raw source. target separately
 * sorts link destinations into web URLs, local paths or nothing.
 */
package cn.pridevik.astraremote

import java.net.URI
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.LinkReferenceDefinition
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

internal object MarkdownParser {
    /**
     * Input longer than this is never parsed and comes back whole as one Plain block.
     */
    private const val MAX_FORMATTED_CHARS = 256_000
    /**
     * Cap on nodes visited in one parse call, counted across both the block and inline walks.
     */
    private const val MAX_NODES = 8_000

    /**
     * One parser instance serves every call; its cell, open-block and inline-nesting limits bound
     * the tree before the Budget walk bounds the output.
     */
    private val parser = Parser.builder()
        .extensions(listOf(TablesExtension.builder().maxCells(512).build(), StrikethroughExtension.create()))
        .maxOpenBlockParsers(32)
        .maxInlineNesting(32)
        .build()

    fun parse(source: String): List<MarkdownBlock> {
        if (source.length > MAX_FORMATTED_CHARS) return listOf(MarkdownBlock.Plain(source))
        return try {
            val document = parser.parse(source)
            val budget = Budget()
            // A fresh Budget per call keeps node counts from carrying over between documents.
            document.children().flatMap { block(it, budget, 0) }
        } catch (e: Exception) {
            listOf(MarkdownBlock.Plain(source))
        }
    }

    /**
     * Returns null for anything not accepted as a link, starting with empty or over-4096-character
     * destinations.
     */
    fun target(destination: String): MarkdownTarget? {
        if (destination.isEmpty() || destination.length > 4_096) return null
        if (destination.any(Char::isISOControl)) return null
        // An unparsable destination leaves the scheme null, so it falls through to the local-path
        // checks on the raw string.
        val uri = runCatching { URI(destination) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        if (scheme in setOf("http", "https")) {
            // A web target needs a non-blank host and no user-info part; toASCIIString
            // percent-encodes any non-ASCII characters.
            if (uri?.host.isNullOrBlank() || uri.rawUserInfo != null) return null
            return MarkdownTarget.Web(uri.toASCIIString())
        }
        // Drop a trailing ":line" or ":line:column" suffix from local paths.
        val pathPortion = destination.replace(Regex(":\\d+(?::\\d+)?$"), "")
        val posix = destination.startsWith('/') && !destination.startsWith("//")
        // Accepts a drive letter, colon, slash or backslash, then at least one more character,
        // such as "C:\x".
        val windows = destination.matches(Regex("^[A-Za-z]:[\\\\/].+"))
        // Other schemes and relative paths yield null, so their link text renders without a
        // target.
        return if (posix || windows) MarkdownTarget.Artifact(pathPortion) else null
    }

    private fun Node.children(): List<Node> {
        val result = mutableListOf<Node>()
        var current = firstChild
        while (current != null) { result += current; current = current.next }
        return result
    }

    /**
     * Each call counts one node; depth rises only when descending into quotes, list items and
     * unrecognised containers.
     */
    private fun block(node: Node, budget: Budget, depth: Int): List<MarkdownBlock> {
        budget.visit(depth)
        return when (node) {
            is Paragraph -> listOf(MarkdownBlock.Prose(inline(node, budget)))
            is Heading -> listOf(MarkdownBlock.Prose(inline(node, budget), node.level))
            is FencedCodeBlock -> listOf(MarkdownBlock.CodeBlock(node.literal, node.info.trim().substringBefore(' ').take(32)))
            is IndentedCodeBlock -> listOf(MarkdownBlock.CodeBlock(node.literal, ""))
            is BlockQuote -> listOf(MarkdownBlock.Quote(node.children().flatMap { block(it, budget, depth + 1) }))
            is BulletList -> listOf(
                MarkdownBlock.ListBlock(
                    node.children().map { item -> item.children().flatMap { block(it, budget, depth + 1) } },
                    null,
                ),
            )
            is OrderedList -> listOf(
                MarkdownBlock.ListBlock(
                    node.children().map { item -> item.children().flatMap { block(it, budget, depth + 1) } },
                    node.markerStartNumber ?: 1,
                ),
            )
            is TableBlock -> {
                // A table's children are its head and body sections, so flattening one level gives
                // every row in document order.
                val rows = node.children().flatMap { it.children() }.filterIsInstance<TableRow>()
                val parsed = rows.map { row ->
                    row.children().filterIsInstance<TableCell>().map { cell ->
                        MarkdownCell(
                            inline(cell, budget),
                            when (cell.alignment) {
                                TableCell.Alignment.CENTER -> MarkdownAlignment.CENTER
                                TableCell.Alignment.RIGHT -> MarkdownAlignment.RIGHT
                                else -> MarkdownAlignment.LEFT
                            },
                            cell.isHeader,
                        )
                    }
                }
                listOf(MarkdownBlock.Table(parsed))
            }
            is HtmlBlock -> listOf(MarkdownBlock.Plain(node.literal))
            is ThematicBreak -> listOf(MarkdownBlock.Rule)
            is LinkReferenceDefinition -> emptyList()
            else -> node.children().flatMap { block(it, budget, depth + 1) }
        }
    }

    /**
     * Walks the inline children depth-first and emits one run per leaf. Styles are copied
     * downward, so nested markup accumulates: "**_x_**" yields one run with bold and italic set.
     * Inline depth restarts at 0 for each parent, while the node count continues in the shared
     * budget.
     */
    private fun inline(parent: Node, budget: Budget): List<MarkdownRun> {
        val result = mutableListOf<MarkdownRun>()
        // Flattens a subtree to plain text with no styling; used only for image alt text.
        fun label(node: Node, budget: Budget, depth: Int): String {
            budget.visit(depth)
            return when (node) {
                is Text -> node.literal
                is Code -> node.literal
                is HtmlInline -> node.literal
                is SoftLineBreak, is HardLineBreak -> "\n"
                else -> node.children().joinToString("") { label(it, budget, depth + 1) }
            }
        }
        fun append(node: Node, style: MarkdownRun, depth: Int) {
            budget.visit(depth)
            when (node) {
                is Text -> result += style.copy(text = node.literal)
                is Code -> result += style.copy(text = node.literal, code = true)
                is HtmlInline -> result += style.copy(text = node.literal)
                is SoftLineBreak, is HardLineBreak -> result += style.copy(text = "\n")
                is Emphasis -> node.children().forEach { append(it, style.copy(italic = true), depth + 1) }
                is StrongEmphasis -> node.children().forEach { append(it, style.copy(bold = true), depth + 1) }
                is Strikethrough -> node.children().forEach { append(it, style.copy(strike = true), depth + 1) }
                is Link -> node.children().forEach { append(it, style.copy(target = target(node.destination)), depth + 1) }
                is Image -> {
                    val alt = node.children().joinToString("") { label(it, budget, depth + 1) }
                    // An image becomes a text run with its alt text, or a fixed placeholder label
                    // when the alt is empty, keeping the surrounding style.
                    result += style.copy(text = alt.ifEmpty { "[图片]" })
                }
                else -> node.children().forEach { append(it, style, depth + 1) }
            }
        }
        // Every top-level inline node starts from an unstyled template at depth 0.
        parent.children().forEach { append(it, MarkdownRun(""), 0) }
        return result
    }

    // Limits nesting depth and total visited nodes while rendering.
    private class Budget {
        private var count = 0
        fun visit(depth: Int) {
            // Fails when depth exceeds 16 or on the 8,001st visit; the resulting exception is
            // caught in parse.
            require(depth <= 16 && ++count <= MAX_NODES) { "Markdown render budget exceeded" }
        }
    }
}
