/*
 * Runs the given suspending block once in the caller's coroutine, and its exceptions propagate
 * unchanged.
 */
package cn.pridevik.astraremote

internal suspend fun RemoteRepository.runRemoteStep(label: String, block: suspend () -> Unit) {
    block()
}
