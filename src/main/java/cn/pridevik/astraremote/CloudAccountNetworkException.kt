/*
 * An IOException that wraps an underlying IOException cause under its own message.
 */
package cn.pridevik.astraremote

import java.io.IOException

internal class CloudAccountNetworkException(
  message: String,
  cause: IOException,
) : IOException(message, cause)
