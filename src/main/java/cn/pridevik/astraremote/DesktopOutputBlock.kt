/*
 * Defines the three kinds of block that parsed desktop output is split into: prose, code with an
 * optional language tag, and JSON, each carrying its display text.
 */
package cn.pridevik.astraremote

/**
 * 桌面端输出解析后的片段。
 *
 * 分为普通文本、代码与 JSON 三类，均携带渲染用文本。
 */
sealed interface DesktopOutputBlock {
    val text: String

    /** 普通输出片段。 */
    data class Prose(override val text: String) : DesktopOutputBlock

    /** 代码或工具日志片段。 */
    data class Code(override val text: String, val language: String = "") : DesktopOutputBlock

    /** JSON 结构片段。 */
    data class Json(override val text: String) : DesktopOutputBlock
}
