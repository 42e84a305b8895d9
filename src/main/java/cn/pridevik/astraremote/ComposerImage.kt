/*
 * Builds a message's JSON input array: a text part if the text is non-blank, then one image part
 * per attachment holding its data URL.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONObject

data class ComposerImage(
    val id: String,
    val dataUrl: String,
    val byteCount: Int,
    val previewBytes: ByteArray = ByteArray(0)
)

fun composerInput(text: String, images: List<ComposerImage> = emptyList()): JSONArray {
    /**
     * This rejects text over 100,000 characters and messages with neither text nor images.
     */
    require(text.length <= 100_000 && !(text.isBlank() && images.isEmpty())) { "请填写消息或选择图片" }
    ComposerImagePolicy.validate(images)
    return JSONArray().apply {
        if (text.isNotBlank()) put(JSONObject().put("type", "text").put("text", text))
        images.forEach { put(JSONObject().put("type", "image").put("url", it.dataUrl)) }
    }
}
