/*
 * Validates attachments for count, unique ids, per-image and total size, and JPEG/PNG base64 data
 * URLs, throwing IllegalArgumentException with a user-facing message on the first failure.
 */
package cn.pridevik.astraremote

import java.util.Base64

object ComposerImagePolicy {
    const val MAX_COUNT = 4
    const val MAX_IMAGE_BYTES = 1_048_576
    const val MAX_TOTAL_BYTES = 3_145_728

    fun validate(images: List<ComposerImage>) {
        require(images.size <= MAX_COUNT) { "最多添加 4 张图片" }
        // Ids must be unique and non-blank because removeImage and acknowledged match images by
        // id.
        require(images.map { it.id }.distinct().size == images.size && images.none { it.id.isBlank() }) { "图片附件重复" }
        require(images.sumOf { it.byteCount.toLong() } <= MAX_TOTAL_BYTES) { "图片总大小不能超过 3 MiB，请减少图片" }
        images.forEach { image ->
            require(image.byteCount in 1..MAX_IMAGE_BYTES) { "单张图片不能超过 1 MiB" }
            val prefix = when {
                image.dataUrl.startsWith("data:image/jpeg;base64,") -> "data:image/jpeg;base64,"
                image.dataUrl.startsWith("data:image/png;base64,") -> "data:image/png;base64,"
                else -> throw IllegalArgumentException("不支持的图片格式")
            }
            // The base64 length must equal the padded length for the declared size, e.g. 1,000
            // bytes gives ((1000+2)/3)*4 = 1,336 characters, so truncated data fails before
            // decoding.
            require(image.dataUrl.length - prefix.length == ((image.byteCount + 2) / 3) * 4) { "图片数据不完整" }
            // Decoder errors are rethrown as the same incomplete-data message.
            val decoded = runCatching { Base64.getDecoder().decode(image.dataUrl.substring(prefix.length)) }
                .getOrElse { throw IllegalArgumentException("图片数据不完整") }
            require(decoded.size == image.byteCount) { "图片数据不完整" }
        }
    }
}
