/*
 * Picks the composer's main button: text or images mean send; otherwise stop while running, then
 * continue, falling back to send.
 */
package cn.pridevik.astraremote

internal enum class ComposerPrimaryAction {
    SEND,
    STOP,
    CONTINUE
}

internal fun composerPrimaryAction(
    text: String,
    hasImages: Boolean,
    running: Boolean,
    hasContinue: Boolean
): ComposerPrimaryAction = when {
    text.isNotBlank() || hasImages -> ComposerPrimaryAction.SEND
    running -> ComposerPrimaryAction.STOP
    hasContinue -> ComposerPrimaryAction.CONTINUE
    else -> ComposerPrimaryAction.SEND
}
