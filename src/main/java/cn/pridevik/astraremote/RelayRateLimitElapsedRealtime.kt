/*
 * Supplies elapsed-since-boot milliseconds, including deep sleep, as a function value for rate
 * limiting.
 */
package cn.pridevik.astraremote

import android.os.SystemClock

internal object RelayRateLimitElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
