/*
 * Parses fast-mode status from JSON into a value tagged with the caller's connection epoch and
 * revision, or returns null when a required field is missing or malformed.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

/**
 * The settingRevision field defaults to revision, and parse never sets it, so parsed values carry
 * equal revisions.
 */
data class DesktopFastMode(
    val enabled: Boolean? = null,
    val available: Boolean? = null,
    val serviceTier: String? = null,
    val unavailableReason: String? = null,
    val connectionEpoch: String? = null,
    val revision: Long = -1L,
    val settingRevision: Long = revision,
) {
    companion object {
        fun parse(value: JSONObject, epoch: String?, revision: Long): DesktopFastMode? {
            val enabled = value.opt("fastModeEnabled") as? Boolean ?: return null
            val available = value.opt("fastModeAvailable") as? Boolean ?: return null
            // The key must be present even though its value may be null.
            if (!value.has("serviceTier")) return null
            // JSON null clears the tier, while any other value must be a non-blank string of at
            // most 128 characters or the whole result is null.
            val serviceTier = when (val current = value.opt("serviceTier")) {
                null, JSONObject.NULL -> null
                else -> (current as? String)?.takeIf { it.isNotBlank() && it.length <= 128 } ?: return null
            }
            // An oversized or non-string reason only becomes null and does not reject the result.
            val unavailableReason = (value.opt("fastModeUnavailableReason") as? String)
                ?.takeIf { it.length <= 128 }
            return DesktopFastMode(
                enabled = enabled,
                available = available,
                serviceTier = serviceTier,
                unavailableReason = unavailableReason,
                connectionEpoch = epoch,
                revision = revision,
            )
        }
    }
}
