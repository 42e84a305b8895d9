/*
 * Models the desktop gateway's status, parsed from a JSON payload, and decides whether remote
 * control is allowed and whether the watch must be set up again. parse fills a missing key with a
 * default. permitsControl requires the desktop online, a shared session, no pause, permission and
 * two named capabilities. shouldRewatch compares this status with the previous one and an optional
 * watch.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class GatewayStatus(
    val desktopOnline: Boolean = false,
    val sharedSession: Boolean = false,
    val paused: Boolean = true,
    val canControl: Boolean = false,
    val capabilities: Set<String> = emptySet(),
    val connectionEpoch: String? = null,
    val needsReconnect: Boolean = false,
    val resyncNeeded: Boolean = false,
    val subscriptionId: String? = null,
    val globalCanControl: Boolean? = null,
) {
    /**
     * A non-null globalCanControl overrides the per-session canControl flag.
     */
    val effectiveCanControl: Boolean get() = globalCanControl ?: canControl
    val permitsControl: Boolean
        get() = desktopOnline &&
            sharedSession &&
            !paused &&
            effectiveCanControl &&
            "shared-session" in capabilities &&
            "canonical-items" in capabilities

    fun shouldRewatch(previous: GatewayStatus, watch: WatchSession? = null): Boolean {
        if (!desktopOnline || !sharedSession) return false

        // Counts as the same connection only if the previous status was also online and shared and
        // no reconnect is newly requested; needsReconnect true now but false before forces a
        // rewatch.
        val sameEpoch = previous.desktopOnline &&
            previous.sharedSession &&
            (!needsReconnect || previous.needsReconnect)
        if (!sameEpoch) return true

        // Both epochs must be known, so a null on either side is not counted as a change.
        if (
            connectionEpoch != null &&
            previous.connectionEpoch != null &&
            connectionEpoch != previous.connectionEpoch
        ) {
            return true
        }

        // Unpausing or newly granted control forces a rewatch unless a watch is already pending.
        if (
            watch?.pending != true &&
            (previous.paused && !paused || !previous.effectiveCanControl && effectiveCanControl)
        ) return true

        // A resync triggers a rewatch only for the subscription the given watch holds; with no
        // watch or no id this returns false.
        return resyncNeeded && subscriptionId != null && subscriptionId == watch?.subscriptionId
    }

    companion object {
        fun parse(payload: JSONObject): GatewayStatus {
            val capabilities = payload.optJSONArray("capabilities")?.let { values ->
                (0 until values.length()).map { values.getString(it) }.toSet()
            }.orEmpty()
            // Only a JSON boolean counts; a missing key, a null or any other type leaves it null
            // so the plain canControl is used.
            val globalCanControl = (payload.opt("globalCanControl") as? Boolean)
            // paused defaults to true, so a payload without it blocks control; blank epoch and
            // subscription values and the text "null" that optString gives for JSON null become
            // null.
            return GatewayStatus(
                desktopOnline = payload.optBoolean("desktopOnline", false),
                sharedSession = payload.optBoolean("sharedSession", false),
                paused = payload.optBoolean("paused", true),
                canControl = globalCanControl ?: payload.optBoolean("canControl", false),
                capabilities = capabilities,
                connectionEpoch = payload.optString("connectionEpoch")
                    .takeIf { it.isNotBlank() && it != "null" },
                needsReconnect = payload.optBoolean("needsReconnect", false),
                resyncNeeded = payload.optBoolean("resyncNeeded", false),
                subscriptionId = payload.optString("subscriptionId")
                    .takeIf { it.isNotBlank() && it != "null" },
                globalCanControl = globalCanControl,
            )
        }
    }
}
