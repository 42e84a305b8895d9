/*
 * Captures a result object together with thread, turn, item and image index, and reads the
 * matching composer image from them when invoked.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MessageImageLoad(
    private val result: JSONObject,
    private val threadId: String,
    private val turnId: String,
    private val itemId: String,
    private val imageIndex: Int
) {
    suspend operator fun invoke(scope: CoroutineScope): ComposerImage =
        MessageImagePayload.read(result, threadId, turnId, itemId, imageIndex)
}
