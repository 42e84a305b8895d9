/*
 * Reconciles a new gateway status with the current watch session. normalizeGatewayStatus settles
 * the control flag, watchAfterGatewayStatus keeps the watch or marks it failed, and
 * acceptsWatchSnapshot checks that a snapshot still matches the live state.
 */
package cn.pridevik.astraremote

fun normalizeGatewayStatus(
    gateway: GatewayStatus,
    previous: GatewayStatus,
    watch: WatchSession?,
    sameRoots: Boolean,
): GatewayStatus {
    val globalCanControl = gateway.globalCanControl
    // A global permission wins outright and is copied into canControl.
    if (globalCanControl != null) return gateway.copy(canControl = globalCanControl)

    val gatewayChanged = gateway.resyncNeeded &&
        gateway.subscriptionId != null &&
        watch != null &&
        gateway.subscriptionId != watch.subscriptionId
    val unchangedDesktopWatch = sameRoots &&
        gateway.connectionEpoch != null &&
        gateway.connectionEpoch == previous.connectionEpoch &&
        gateway.desktopOnline && previous.desktopOnline &&
        gateway.sharedSession && previous.sharedSession &&
        !gateway.paused && !previous.paused &&
        !gateway.needsReconnect && !previous.needsReconnect
    // When only the subscription id moved on an unpaused connection with the same roots and epoch,
    // the earlier control permission is kept instead of the gateway's.
    if (gatewayChanged && unchangedDesktopWatch) {
        return gateway.copy(canControl = previous.effectiveCanControl)
    }
    return gateway
}

fun watchAfterGatewayStatus(
    watch: WatchSession?,
    gateway: GatewayStatus,
    reconnect: Boolean,
): WatchSession? {
    return if (gateway.desktopOnline && gateway.sharedSession && !reconnect) {
        watch
    } else {
        // Going offline, leaving the shared session or reconnecting marks the watch failed; a null
        // watch stays null.
        watch?.failed()
    }
}

fun acceptsWatchSnapshot(state: RemoteState, request: WatchSession): Boolean =
    state.linked &&
        state.desktopOnline &&
        state.sharedSession &&
        state.threadId == request.threadId &&
        state.historyGeneration == request.historyGeneration &&
        state.watch?.subscriptionId == request.subscriptionId &&
        state.watch.pending == true
