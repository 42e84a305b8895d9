/*
 * An IOException subtype carrying only a message, raised for invalid account responses.
 */
package cn.pridevik.astraremote

import java.io.IOException

internal class InvalidAccountResponse(message: String) : IOException(message)
