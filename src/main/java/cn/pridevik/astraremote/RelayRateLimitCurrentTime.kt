/*
 * Supplies wall-clock milliseconds as a function value for relay rate limiting.
 */
package cn.pridevik.astraremote

internal object RelayRateLimitCurrentTime : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
