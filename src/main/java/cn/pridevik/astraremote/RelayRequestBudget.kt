/*
 * Combines two RelayRateLimit instances, one for every request and one only for POST
 * /api/v1/messages, both sharing the same two clock functions. Callers check before sending via
 * remainingMillis, rejectionCode or requireAvailable (execute wraps the last around an operation).
 * Afterwards they report the outcome: rejected passes a response header to one limiter, and
 * succeeded notifies the general limiter plus, for message sends, the message limiter.
 */
package cn.pridevik.astraremote

class RelayRequestBudget(elapsedNow: () -> Long, wallNow: () -> Long) {
    private val allRequests = RelayRateLimit(elapsedNow, wallNow)
    private val messageSends = RelayRateLimit(elapsedNow, wallNow)

    /**
     * Returns the longer of the two waits, so 0 general and 3000 message-send gives 3000, while
     * other requests never consult the message limiter.
     */
    fun remainingMillis(method: String = "", path: String = ""): Long = maxOf(
        allRequests.remainingMillis(),
        if (isMessageSend(method, path)) messageSends.remainingMillis() else 0L,
    )

    fun rejectionCode(method: String = "", path: String = ""): String? = when {
        // The general limit is checked first, so when both are blocked the code is rate_limited,
        // not mailbox_full.
        allRequests.remainingMillis() > 0L -> "rate_limited"
        isMessageSend(method, path) && messageSends.remainingMillis() > 0L -> "mailbox_full"
        else -> null
    }

    fun requireAvailable(method: String = "", path: String = "") {
        rejectionCode(method, path)?.let { throw RelayBudgetException(it) }
    }

    /** Checks the budget before running the operation; it does not reserve a slot. */
    suspend fun <T> execute(method: String, path: String, operation: suspend () -> T): T {
        requireAvailable(method, path)
        return operation()
    }

    fun rejected(
        header: String?,
        method: String = "",
        path: String = "",
        code: String = "rate_limited",
    ): Long {
        // The message limiter is charged only when the request is a message send and the code is
        // mailbox_full; every other combination goes to the general limiter.
        val limit = if (isMessageSend(method, path) && code == "mailbox_full") {
            messageSends
        } else {
            allRequests
        }
        return limit.rejected(header)
    }

    fun succeeded(method: String = "", path: String = "") {
        allRequests.succeeded()
        if (isMessageSend(method, path)) messageSends.succeeded()
    }

    companion object {
        const val MAILBOX_MESSAGE = "电脑暂时收不下新消息，请稍后再发送"

        fun message(code: String): String = when (code) {
            "mailbox_full" -> MAILBOX_MESSAGE
            else -> RelayRateLimit.MESSAGE
        }

        private fun isMessageSend(method: String, path: String): Boolean =
            method == "POST" && path == "/api/v1/messages"
    }
}
