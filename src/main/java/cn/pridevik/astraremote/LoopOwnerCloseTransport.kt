/*
 * Adapts the repository's transport close call to a no-argument function value.
 */
package cn.pridevik.astraremote

internal class LoopOwnerCloseTransport(private val receiver: RemoteRepository) : () -> Unit {
    override fun invoke() = receiver.closeTransport()
}
