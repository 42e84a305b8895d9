/*
 * Decides from an HTTP status and error code whether the server refused a message before storing
 * it. It also fixes the RPC timeout for each method name, with the thread watch and turn-list
 * calls getting a longer limit than all others.
 */
package cn.pridevik.astraremote

internal object MessageDelivery {
    private val beforeInsertion = mapOf(
        400 to setOf(
            "invalid_request", "https_required", "invalid_json", "invalid_body",
            "unsupported_version", "invalid_id", "invalid_encoding",
        ),
        401 to setOf("account_auth_required", "session_revoked", "session_expired", "unauthorized"),
        403 to setOf(
            "origin_not_allowed", "account_disabled", "email_verification_required",
            "device_account_mismatch", "account_mismatch", "sender_mismatch",
            "inactive_link", "invalid_recipient", "invalid_metadata_scope",
        ),
        413 to setOf("body_too_large", "ciphertext_size"),
        415 to setOf("content_type"),
        429 to setOf("rate_limited", "mailbox_full", "metadata_capacity"),
        503 to setOf(
            "busy", "account_upload_busy", "relay_busy", "metadata_budget_unavailable",
            "relay_metadata_capacity", "relay_storage_full",
        ),
    )

    /**
     * Both values must match one entry: (429, "rate_limited") is true, (403, "rate_limited") is
     * false, and an unlisted status is always false.
     */
    fun rejectedBeforeInsertion(status: Int, code: String): Boolean =
        beforeInsertion[status].orEmpty().contains(code)
}

/**
 * Example: "thread/watch" gets 120,000 ms, while any other name, such as "thread/list", gets
 * 45,000 ms.
 */
internal fun rpcTimeoutMillis(method: String): Long =
    if (method == "thread/watch" || method == "thread/turns/list") 120_000 else 45_000
