/*
 * An IOException that carries a string error code and an integer status.
 */
package cn.pridevik.astraremote

import java.io.IOException

internal class CloudAccountException(
  val code: String,
  val status: Int,
  message: String,
) : IOException(message)
