/*
 * Throttles repeated attempts with the same signature: claim allows a new signature at once, but
 * the same one only after retryMillis since its last attempt. failed restarts that wait, and every
 * method is synchronized.
 */
package cn.pridevik.astraremote

class NotificationRetryGate(private val retryMillis: Long = 15_000L) {
    private var signature: String? = null
    private var lastAttemptAt = 0L

    @Synchronized
    fun claim(nextSignature: String, now: Long): Boolean {
        // Example with 15000 ms: claim a at 1000 is true, a at 10000 is false, a at 16000 is true,
        // and b is true at any time.
        if (signature == nextSignature && now - lastAttemptAt < retryMillis) {
            return false
        }
        signature = nextSignature
        lastAttemptAt = now
        return true
    }

    @Synchronized
    fun failed(attemptSignature: String, now: Long) {
        // A failure reported for an older signature leaves the current one's timer alone.
        if (signature == attemptSignature) lastAttemptAt = now
    }

    @Synchronized
    fun reset() {
        signature = null
        lastAttemptAt = 0
    }
}
