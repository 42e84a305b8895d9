package cn.pridevik.astraremote

/**
 * Where a markdown link leads: an http(s) page, or an absolute path on the desktop to download.
 */
internal sealed interface MarkdownTarget {
    data class Web(val url: String) : MarkdownTarget
    data class Artifact(val path: String) : MarkdownTarget
}
