/*
 * One highlighted span: start is inclusive, end is exclusive, and kind gives its category.
 */
package cn.pridevik.astraremote

data class JsonColorToken(val start: Int, val end: Int, val kind: JsonTokenKind)
