package cn.pridevik.astraremote

import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Marks a credential-bearing account request body as one-shot, so OkHttp never replays it.
 */
internal class OneShotAccountBody(private val delegate: RequestBody) : RequestBody() {
    override fun contentType() = delegate.contentType()
    override fun contentLength() = delegate.contentLength()
    override fun isOneShot() = true
    override fun writeTo(sink: BufferedSink) = delegate.writeTo(sink)
}
