package cn.pridevik.astraremote

/**
 * The main button of the composer acts in one of these three ways.
 */
internal enum class ComposerPrimaryAction {
    SEND,
    STOP,
    CONTINUE
}
