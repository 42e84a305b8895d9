package cn.pridevik.astraremote

import java.io.IOException

/**
 * The desktop answered an rpc with rpc.error; [code] is its error code.
 */
class DesktopRpcException(message: String, val code: String) : IOException(message)
