/*
 * Builds an account snapshot from JSON, returning null for an unknown state or for a ready
 * snapshot that has no usable content.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

data class DesktopAccountSnapshot(
    val state: DesktopAccountState,
    val updatedAt: Long? = null,
    val account: DesktopAccountInfo? = null,
    val weekly: DesktopWeeklyUsage? = null,
) {
    companion object {
        fun parse(value: JSONObject?): DesktopAccountSnapshot? {
            value ?: return null
            // Only these three exact strings map to a state, so any other value or a missing key
            // rejects the whole snapshot.
            val state = when (value.opt("state")) {
                "ready" -> DesktopAccountState.Ready
                "unavailable" -> DesktopAccountState.Unavailable
                "signedOut" -> DesktopAccountState.SignedOut
                else -> return null
            }
            // Upper bound is 9999-12-31T23:59:59.999Z in epoch milliseconds.
            val updatedAt = positiveInteger(value.opt("updatedAt"), 253402300799999L)
            // Non-ready states keep only the state and timestamp, and ignore any account or weekly
            // sections that are present.
            if (state != DesktopAccountState.Ready) {
                return DesktopAccountSnapshot(state = state, updatedAt = updatedAt)
            }
            val account = value.optJSONObject("account")?.let(::parseAccount)
            val weekly = value.optJSONObject("weekly")?.let(::parseWeekly)
            // A ready snapshot needs at least one section, so {"state":"ready"} alone yields null.
            if (account == null && weekly == null) {
                return null
            }
            return DesktopAccountSnapshot(
                state = state,
                updatedAt = updatedAt,
                account = account,
                weekly = weekly,
            )
        }
    }
}
