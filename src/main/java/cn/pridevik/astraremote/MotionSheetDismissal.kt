/*
 * Wraps a hide request, passing on an optional callback that runs after hiding.
 */
package cn.pridevik.astraremote

class MotionSheetDismissal(
    val closing: Boolean,
    private val request: (afterHide: (() -> Unit)?) -> Unit
) {
    fun close(afterHide: (() -> Unit)? = null) = request(afterHide)
}
