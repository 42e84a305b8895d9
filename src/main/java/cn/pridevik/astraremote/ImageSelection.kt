/*
 * Loads up to four picked images from content URIs on the IO dispatcher and turns each into a
 * ComposerImage holding a base64 data URL and a PNG thumbnail. Each URI is opened three times
 * through BoundedImageStream: once to read the bounds, once to decode with power-of-two sampling,
 * and once to read the EXIF orientation. The decoded bitmap is then rotated or flipped and encoded
 * as PNG or JPEG. It is shrunk until it fits ComposerImagePolicy.MAX_IMAGE_BYTES. Bitmaps are
 * recycled as they are replaced, and a final finally block recycles whatever is still held.
 */
package cn.pridevik.astraremote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cap on the longest side after sampling; for example, a 5000 px side gives sample 4, since 5000
 * and 2500 both exceed 2048 but 1250 does not.
 */
private const val MAX_DIMENSION = 2048
private const val MAX_SOURCE_BYTES = 32L * 1024 * 1024

suspend fun readSelectedImages(context: Context, uris: List<Uri>): List<ComposerImage> =
    withContext(Dispatchers.IO) {
        // This check runs before any stream is opened, so more than four URIs fail without
        // decoding anything.
        require(uris.size <= 4) { "最多添加 4 张图片" }
        // Each image is read in order, and the whole batch is validated only after all of them
        // have decoded.
        uris.map { uri -> readSelectedImage(context, uri) }
            .also(ComposerImagePolicy::validate)
    }

private fun <T> readSelectedImageInput(
    context: Context,
    uri: Uri,
    read: (InputStream) -> T,
): T {
    val input = context.contentResolver.openInputStream(uri) ?: error("无法读取所选图片")
    // Both the raw stream and its wrapper are closed even when read throws.
    return input.use { raw -> BoundedImageStream(raw).use(read) }
}

private fun readSelectedImage(context: Context, uri: Uri): ComposerImage {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    readSelectedImageInput(context, uri) { input ->
        BitmapFactory.decodeStream(input, null, bounds)
    }
    // The bounds pass fills only outWidth, outHeight and outMimeType, so a zero size means the
    // data could not be decoded.
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取所选图片" }
    // Downsample by powers of two until the longest side fits.
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_DIMENSION) sample *= 2
    val decoded =
        readSelectedImageInput(context, uri) { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("无法读取所选图片")
    // current always holds the bitmap that is being worked on, and the finally block recycles it
    // along with decoded.
    var current = decoded
    try {
        val orientation =
            readSelectedImageInput(context, uri) {
                // Any EXIF read failure falls back to normal orientation, so a missing tag never
                // rejects the image.
                runCatching { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                    .getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
        }
        // An unhandled or normal orientation leaves the matrix as identity, and no copy is made.
        if (!matrix.isIdentity) {
            val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            // createBitmap can return the same instance, so decoded is recycled only when a new
            // bitmap was made.
            if (rotated !== decoded) decoded.recycle()
            current = rotated
        }
        fun encoded(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray =
            ByteArrayOutputStream().use { output ->
                require(bitmap.compress(format, quality, output)) { "无法处理所选图片" }
                output.toByteArray()
            }
        // PNG is tried when the bitmap has alpha or the source was PNG, and an empty byte array
        // marks the JPEG path.
        val preferPng = current.hasAlpha() || bounds.outMimeType == "image/png"
        var mediaType = if (preferPng) "image/png" else "image/jpeg"
        var bytes = if (preferPng) encoded(current, Bitmap.CompressFormat.PNG, 100) else ByteArray(0)
        // If the PNG is too large, the image falls back to JPEG at quality 90 and then 76.
        if (bytes.isEmpty() || bytes.size > ComposerImagePolicy.MAX_IMAGE_BYTES) {
            mediaType = "image/jpeg"
            if (current.hasAlpha()) {
                // JPEG has no alpha, so the image is drawn over opaque white before encoding.
                val flattened = Bitmap.createBitmap(current.width, current.height, Bitmap.Config.ARGB_8888)
                Canvas(flattened).apply {
                    drawColor(0xffffffff.toInt())
                    drawBitmap(current, 0f, 0f, null)
                }
                current.recycle()
                current = flattened
            }
            bytes = encoded(current, Bitmap.CompressFormat.JPEG, 90)
            if (bytes.size > ComposerImagePolicy.MAX_IMAGE_BYTES) bytes = encoded(current, Bitmap.CompressFormat.JPEG, 76)
        }
        // Each step scales both sides to 4/5 and re-encodes, so 2048 becomes 1638 and then 1310,
        // and the loop stops once the longest side is 320 or less.
        while (bytes.size > ComposerImagePolicy.MAX_IMAGE_BYTES && maxOf(current.width, current.height) > 320) {
            val scaled = Bitmap.createScaledBitmap(
                current,
                (current.width * 4 / 5).coerceAtLeast(1),
                (current.height * 4 / 5).coerceAtLeast(1),
                true,
            )
            current.recycle()
            current = scaled
            bytes = encoded(current, Bitmap.CompressFormat.JPEG, 76)
        }
        // This can still fail when shrinking stopped at 320 px with the bytes still over the
        // limit.
        require(bytes.size in 1..ComposerImagePolicy.MAX_IMAGE_BYTES) { "图片过大，请选择较小的图片" }
        // The longest thumbnail side is 180 and the image is never upscaled; for example, 1000x500
        // gives a ratio of 0.18 and a 180x90 thumbnail.
        val thumbnailRatio = minOf(1f, 180f / maxOf(current.width, current.height))
        val thumbnail = Bitmap.createScaledBitmap(
            current,
            (current.width * thumbnailRatio).toInt().coerceAtLeast(1),
            (current.height * thumbnailRatio).toInt().coerceAtLeast(1),
            true,
        )
        val thumbnailBytes = try {
            encoded(thumbnail, Bitmap.CompressFormat.PNG, 100)
        } finally {
            // createScaledBitmap may return current itself, which must stay alive for the finally
            // block below.
            if (thumbnail !== current) thumbnail.recycle()
        }
        return ComposerImage(
            id = UUID.randomUUID().toString(),
            dataUrl = "data:$mediaType;base64,${Base64.getEncoder().encodeToString(bytes)}",
            byteCount = bytes.size,
            previewBytes = thumbnailBytes,
        )
    } finally {
        if (!current.isRecycled) current.recycle()
        if (!decoded.isRecycled) decoded.recycle()
    }
}
