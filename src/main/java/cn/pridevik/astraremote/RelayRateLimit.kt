/*
 * Keeps a back-off deadline on the elapsed clock after rejected requests. It takes the delay from
 * a Retry-After style header when that parses, and otherwise uses an exponential default. All
 * state is read and written under the instance lock.
 */
package cn.pridevik.astraremote

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal class RelayRateLimit(
    private val elapsedNow: () -> Long,
    private val wallNow: () -> Long
) {
    /**
     * until is measured on the elapsedNow scale; failures stays within 0..3.
     */
    private var until = 0L
    private var failures = 0

    @Synchronized
    fun remainingMillis(): Long = (until - elapsedNow()).coerceIn(0L, MAX_DELAY_MILLIS)

    @Synchronized
    fun rejected(header: String?): Long {
        failures = (failures + 1).coerceAtMost(3)
        // With no usable header, failures 1, 2 and 3+ give 15 s, 30 s and 60 s.
        val delay = retryAfterMillis(header, wallNow()) ?: (15_000L shl (failures - 1))
        // The deadline only moves later; a shorter delay never shortens an existing wait.
        until = until.coerceAtLeast(elapsedNow() + delay)
        return remainingMillis()
    }

    @Synchronized
    fun succeeded() {
        // The failure count resets only once no wait remains.
        if (remainingMillis() == 0L) failures = 0
    }

    companion object {
        const val MESSAGE = "连接请求较多，稍后自动恢复"
        const val MAX_DELAY_MILLIS = 300_000L
        private const val MIN_DELAY_MILLIS = 1_000L

        internal fun retryAfterMillis(
            header: String?,
            wallNow: Long
        ): Long? {
            val value = header?.trim() ?: return null
            if (value.length !in 1..128) return null
            // A digits-only value is read as seconds: "5" gives 5,000 ms, "0" is raised to 1,000,
            // and over 300 s or an overflowing value that parses to null is handled as a cap or
            // null respectively.
            if (value.all { it in '0'..'9' }) {
                val seconds = value.toLongOrNull() ?: return null
                return (if (seconds <= 300) seconds * 1_000 else MAX_DELAY_MILLIS)
                    .coerceIn(MIN_DELAY_MILLIS, MAX_DELAY_MILLIS)
            }
            val instant = try {
                ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli()
            } catch (_: Exception) {
                return null
            }
            // An HTTP date already past is raised to 1 s. One more than 5 minutes ahead is capped
            // at 300,000 ms.
            val delay = when {
                instant <= wallNow -> 0L
                instant - MAX_DELAY_MILLIS <= wallNow -> instant - wallNow
                else -> MAX_DELAY_MILLIS
            }
            return delay.coerceIn(MIN_DELAY_MILLIS, MAX_DELAY_MILLIS)
        }
    }
}
