@file:JvmName("MessageDeliveryKt")

package cn.pridevik.astraremote

/**
 * Watch and turn listing can hold the request open, so they get 120 s; all other methods get 45 s.
 */
internal fun rpcTimeoutMillis(method: String): Long =
    if (method == "thread/watch" || method == "thread/turns/list") 120_000 else 45_000
