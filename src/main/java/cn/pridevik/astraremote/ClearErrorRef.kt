package cn.pridevik.astraremote

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to clearError on the given repository, usable as a () -> Unit
 * callback.
 */
internal class ClearErrorRef(receiver: RemoteRepository) : FunctionReferenceImpl(
    0,
    receiver,
    RemoteRepository::class.java,
    "clearError",
    "clearError()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as RemoteRepository).clearError()
    }
}
