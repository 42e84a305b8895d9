/*
 * Three horizontal alignments: left, center and right.
 */
package cn.pridevik.astraremote

internal enum class MarkdownAlignment { LEFT, CENTER, RIGHT }
