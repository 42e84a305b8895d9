/*
 * An IllegalArgumentException subtype carrying only a message, so handlers for
 * IllegalArgumentException also catch it.
 */
package cn.pridevik.astraremote

class PayloadAssemblyException(
    message: String,
) : IllegalArgumentException(message)
