/*
 * IOException that carries a numeric status and an error code, which defaults to "request_failed".
 */
package cn.pridevik.astraremote

import java.io.IOException

internal class RelayApiException(
    message: String,
    val status: Int,
    val code: String = "request_failed"
) : IOException(message)
