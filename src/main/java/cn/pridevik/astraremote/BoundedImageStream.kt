/*
 * Wraps a stream and fails once the bytes read or skipped together exceed a fixed limit.
 */
package cn.pridevik.astraremote

import java.io.FilterInputStream
import java.io.InputStream

/** 限制读取总量不超过 32 MiB 的输入流。 */
internal class BoundedImageStream(input: InputStream) : FilterInputStream(input) {
    private var consumed = 0L

    /**
     * Zero and negative counts are ignored, so end of stream (-1) adds nothing; past 33,554,432
     * bytes (32 × 1024 × 1024) it throws IllegalArgumentException after the bytes were already
     * delivered.
     */
    private fun count(value: Long) {
        if (value <= 0) return
        consumed += value
        require(consumed <= 33_554_432L) { "原图不能超过 32 MiB" }
    }

    override fun read(): Int = `in`.read().also { if (it >= 0) count(1L) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        `in`.read(buffer, offset, length).also { count(it.toLong()) }

    /** 跳过的字节同样计入上限。 */
    override fun skip(length: Long): Long = `in`.skip(length).also(::count)
}
