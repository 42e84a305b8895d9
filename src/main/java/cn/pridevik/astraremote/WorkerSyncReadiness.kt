/*
 * Decides whether a fresh worker sync may proceed, given connection, watch and notification state.
 */
package cn.pridevik.astraremote

internal fun freshWorkerSyncReady(
    state: RemoteState,
    before: Long,
    now: Long,
    notificationReady: Boolean = false,
    gatewayFresh: Boolean = true
): Boolean {
    // Fails on a stale gateway, a disconnected state, or a now that has not passed before.
    if (!gatewayFresh || now <= before || !state.connected) return false
    if (state.threadId != null && state.watch?.ready != true) return false
    // Passes without the notifications capability; with it, desktop online, shared session and
    // notificationReady must all hold.
    return !state.capabilities.contains("notifications") ||
        (state.desktopOnline && state.sharedSession && notificationReady)
}
