/*
 * Rebuilds JSON payloads that arrive split across "payload.chunk" messages. accept checks each
 * chunk strictly and stores its bytes in a per-transfer Stream. When every index has arrived,
 * decode reads the parts in order through PartsInput, gunzipping if needed, then checks the exact
 * length and the SHA-256 and parses a single JSON object. Work is scoped to a generation set by
 * reset, and finished, failed, expired or abandoned transfers leave a timed tombstone in finished
 * so late chunks are dropped. The public methods synchronize on the instance because streams,
 * finished and reserved are shared mutable state.
 */
package cn.pridevik.astraremote

import org.json.JSONObject
import org.json.JSONTokener
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPInputStream
import kotlin.text.Charsets

/**
 * The default clock gives milliseconds from the monotonic nanoTime, so timeouts do not follow
 * wall-clock changes.
 */
class PayloadReassembler(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    companion object {
        const val CAPABILITY = "payload-chunks-v1"
        /**
         * Every chunk but the last must decode to exactly this many bytes, and accept rejects any
         * other chunkBytes.
         */
        const val CHUNK_BYTES = 262_144
        const val TIMEOUT_MILLIS = 120_000L
        /**
         * 32 MiB divided by 256 KiB is 128, which is also the upper bound accept puts on count.
         */
        const val MAX_BYTES = 32 * 1024 * 1024
        const val MAX_STREAMS = 2
        /**
         * Caps the summed encodedBytes of buffered transfers: with a 32 MiB transfer held, a
         * second one of 9 MiB is refused because 32 + 9 > 40.
         */
        const val MAX_BUFFER_BYTES: Long = 40L * 1024 * 1024
        const val MAX_TOMBSTONES = 64

        /**
         * A chunk must carry exactly these keys, no more and no fewer.
         */
        private val fields = setOf(
            "type", "transferId", "encoding", "totalBytes", "encodedBytes", "sha256",
            "index", "count", "chunkBytes", "data"
        )
        private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}", RegexOption.IGNORE_CASE)
        /**
         * Lowercase only, because decode compares it against a lowercase hex digest.
         */
        private val sha = Regex("[0-9a-f]{64}")
        private val base64url = Regex("[A-Za-z0-9_-]+")
    }

    // Every chunk of a transfer must repeat identical metadata; the data-class equality is
    // compared in accept.
    private data class Header(val id: String, val encoding: String, val total: Int, val encoded: Int, val sha: String, val count: Int)
    private class Stream(val header: Header, val created: Long) {
        /**
         * One slot per chunk index, null until that chunk arrives.
         */
        val parts = arrayOfNulls<ByteArray>(header.count)
        /**
         * Counts filled slots only, since duplicate chunks are not counted, so received == count
         * means no slot is null.
         */
        var received = 0
    }
    // Presents the parts as one byte stream in index order; checkNotNull throws if any slot is
    // still empty.
    private class PartsInput(private val parts: Array<ByteArray?>) : InputStream() {
        private var index = 0
        private var offset = 0

        override fun read(): Int {
            while (index < parts.size) {
                val part = checkNotNull(parts[index])
                if (offset < part.size) return part[offset++].toInt() and 0xff
                index++
                offset = 0
            }
            return -1
        }

        /**
         * Returns at most the rest of the current part, so callers that need more must loop, as
         * decode does.
         */
        override fun read(target: ByteArray, start: Int, length: Int): Int {
            if (length == 0) return 0
            while (index < parts.size) {
                val part = checkNotNull(parts[index])
                if (offset < part.size) {
                    val count = minOf(length, part.size - offset)
                    part.copyInto(target, start, offset, offset + count)
                    offset += count
                    return count
                }
                index++
                offset = 0
            }
            return -1
        }
    }

    private var generation = 0L
    private var requireFirstChunk = false
    // Sum of encodedBytes over the entries in streams, raised when a Stream is created and lowered
    // only by remove.
    private var reserved = 0L
    // Set when accept expires a transfer, so the next expire call reports at least one.
    private var unreportedExpiry = false
    private val streams = LinkedHashMap<String, Stream>()
    // Tombstones mapping transfer id to a deadline in clock milliseconds; insertion order drives
    // eviction.
    private val finished = LinkedHashMap<String, Long>()

    @Synchronized
    fun reset(generation: Long) {
        streams.clear()
        finished.clear()
        reserved = 0L
        unreportedExpiry = false
        requireFirstChunk = false
        this.generation = generation
    }

    // Drops every buffered transfer; afterwards only transfers starting at chunk 0 are buffered.
    @Synchronized
    fun abandonAfterMailboxGap(generation: Long) {
        // A call for a superseded generation changes nothing.
        if (this.generation != generation) return
        val now = clock()
        // The keys are copied first because remove mutates the map during the loop.
        streams.keys.toList().forEach { remove(it); remember(it, now) }
        unreportedExpiry = false
        requireFirstChunk = true
    }

    @Synchronized internal fun bufferedStreams() = streams.size
    @Synchronized internal fun reservedBytes() = reserved

    @Synchronized
    fun expire(): Int {
        val expired = expireAt(clock())
        // For example, if accept already expired a transfer and nothing expires now, this returns
        // 1 rather than 0.
        val result = if (unreportedExpiry) maxOf(expired, 1) else expired
        unreportedExpiry = false
        return result
    }

    @Synchronized
    fun accept(payload: JSONObject, generation: Long): JSONObject? {
        // A stale generation yields null for any payload, non-chunk ones included.
        if (generation != this.generation) return null
        val now = clock()
        // Expiry runs on every accept, so stale transfers free capacity even if expire is never
        // called.
        if (expireAt(now) > 0) unreportedExpiry = true
        // Anything that is not a chunk passes through unchanged.
        if (payload.optString("type") != "payload.chunk") return payload
        val id = payload.opt("transferId") as? String
        // The raw id is checked before validation, so chunks of a tombstoned transfer are
        // swallowed silently.
        if (id != null && finished.containsKey(id)) return null
        try {
            if (payload.keys().asSequence().toSet() != fields) invalid()
            fun integer(name: String, minimum: Int, maximum: Int): Int {
                val value = payload.opt(name)
                // Only Int or Long values count; doubles and numeric strings fail.
                val number = when (value) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> invalid()
                }
                if (number < minimum || number > maximum) invalid()
                return number.toInt()
            }
            fun string(name: String): String = (payload.opt(name) as? String) ?: invalid()
            val parsedId = string("transferId").also { if (!uuid.matches(it)) invalid() }
            val encoding = string("encoding").also { if (it !in setOf("gzip", "identity")) invalid() }
            val total = integer("totalBytes", 2, MAX_BYTES)
            val encoded = integer("encodedBytes", 1, MAX_BYTES)
            if (encoding == "identity" && encoded != total) invalid()
            val digest = string("sha256").also { if (!sha.matches(it)) invalid() }
            val chunkSize = integer("chunkBytes", CHUNK_BYTES, CHUNK_BYTES)
            // Ceiling division: encodedBytes 262145 gives 2 chunks.
            val expectedCount = (encoded + chunkSize - 1) / chunkSize
            val count = integer("count", 1, 128)
            if (count != expectedCount) invalid()
            val index = integer("index", 0, expectedCount - 1)
            if (requireFirstChunk && index != 0 && !streams.containsKey(parsedId)) {
                // The start of this transfer was lost with the mailbox gap; ignore its remaining chunks.
                remember(parsedId, now)
                return null
            }
            val header = Header(parsedId, encoding, total, encoded, digest, count)
            val data = string("data")
            // The last chunk holds the remainder: with encodedBytes 300000, index 1 is 300000 −
            // 262144 = 37856 bytes.
            val size = if (index == expectedCount - 1) encoded - index * chunkSize else chunkSize
            // Unpadded base64 length is ceil(4·size/3): 1 byte needs 2 characters, 2 bytes need 3,
            // and 3 bytes need 4.
            val expectedLength = (size * 4 + 2) / 3
            if (data.length != expectedLength || !base64url.matches(data)) invalid()
            val part = try {
                Base64.getUrlDecoder().decode(data)
            } catch (_: IllegalArgumentException) {
                invalid()
            }
            // Re-encoding rejects text with nonzero unused trailing bits, so each chunk has only
            // one accepted form.
            val canonical = part.size == size && Base64.getUrlEncoder().withoutPadding().encodeToString(part) == data
            if (!canonical) invalid()
            val stream = streams[parsedId]
            if (stream != null && stream.header != header) invalid()
            val active = stream ?: run {
                // This capacity exception still reaches the catch below, which tombstones the id,
                // so the transfer's other chunks are ignored until the tombstone lapses.
                if (streams.size >= MAX_STREAMS || reserved + encoded > MAX_BUFFER_BYTES) {
                    throw PayloadAssemblyException("大段内容同步繁忙，请稍后刷新")
                }
                // The creation time starts the timeout from the first accepted chunk, not the
                // latest.
                Stream(header, now).also {
                    streams[parsedId] = it
                    reserved += encoded
                }
            }
            // The return exits accept itself: an identical resend is a no-op, while a differing
            // one fails the whole transfer.
            active.parts[index]?.let {
                if (it.contentEquals(part)) return null
                invalid()
            }
            active.parts[index] = part
            active.received += 1
            if (active.received != active.header.count) return null
            // The id is tombstoned before decoding, so duplicates arriving after completion, or
            // after a decode failure, are ignored.
            remove(parsedId)
            remember(parsedId, now)
            return decode(active)
        } catch (failure: PayloadAssemblyException) {
            // Cleanup needs a well-formed id, since streams are only ever keyed by ids that
            // matched the pattern.
            if (id != null && uuid.matches(id)) {
                remove(id)
                remember(id, now)
            }
            throw failure
        } catch (_: Exception) {
            if (id != null && uuid.matches(id)) {
                remove(id)
                remember(id, now)
            }
            invalid()
        }
    }

    private fun expireAt(now: Long): Int {
        finished.entries.removeAll { (_, mark) -> now >= mark }
        val expired = streams.values
            .filterNot { (now >= it.created && now - it.created < TIMEOUT_MILLIS) }
            .map { it.header.id }
        expired.forEach { remove(it); remember(it, now) }
        return expired.size
    }

    private fun remove(id: String) {
        streams.remove(id)?.let { reserved -= it.header.encoded }
    }

    private fun remember(id: String, now: Long) {
        finished[id] = now + TIMEOUT_MILLIS
        // Re-putting an existing key keeps its original position, so refreshing a tombstone does
        // not protect it from eviction.
        while (finished.size > MAX_TOMBSTONES) finished.remove(finished.keys.first())
    }

    private fun decode(stream: Stream): JSONObject {
        val source = PartsInput(stream.parts).let {
            if (stream.header.encoding == "gzip") GZIPInputStream(it, 8192) else it
        }
        // totalBytes is the size after decompression, and exactly that many bytes must be
        // produced.
        val decoded = ByteArray(stream.header.total)
        var offset = 0
        source.use { input ->
            while (offset < decoded.size) {
                val count = input.read(decoded, offset, decoded.size - offset)
                // A stream that ends early fails the transfer.
                if (count <= 0) invalid()
                offset += count
            }
            // Any byte beyond totalBytes also fails it.
            if (input.read() != -1) invalid()
        }
        // The digest covers the decompressed bytes, not the transmitted ones.
        val digest = MessageDigest.getInstance("SHA-256").digest(decoded)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (digest != stream.header.sha) invalid()
        // REPORT makes bad UTF-8 throw instead of being replaced, and accept turns that into the
        // validation failure.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(decoded))
            .toString()
        val tokener = JSONTokener(text)
        val payload = tokener.nextValue() as? JSONObject ?: invalid()
        // nextClean returns 0 only at the end of the text, so trailing content fails, and a
        // reassembled chunk is refused so reassembly cannot nest.
        if (tokener.nextClean() != 0.toChar() || payload.optString("type") == "payload.chunk") invalid()
        return payload
    }

    // Typed as Nothing so it can stand in expressions such as elvis fallbacks.
    private fun invalid(): Nothing = throw PayloadAssemblyException("大段内容校验失败，请刷新会话")
}
