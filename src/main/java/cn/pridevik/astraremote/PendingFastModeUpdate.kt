/*
 * Records a pending fast-mode toggle for one thread and turns it into request parameters.
 * belongsTo matches only when the thread id, history generation, connection epoch and transport
 * generation all equal the given values.
 */
package cn.pridevik.astraremote

import org.json.JSONException
import org.json.JSONObject

data class PendingFastModeUpdate(
    val requestRevision: Long,
    val threadId: String,
    val historyGeneration: Long,
    val transportGeneration: Long,
    val connectionEpoch: String,
    val enabled: Boolean,
    val baselineSettingsRevision: Long = -1L,
    val uncertaintyMessage: String? = null,
    val acknowledgedRevision: Long? = null
) {
    fun belongsTo(threadId: String?, generation: Long, epoch: String?, transport: Long) =
        this.threadId == threadId &&
            historyGeneration == generation &&
            connectionEpoch == epoch &&
            transportGeneration == transport

    /**
     * JSONObject.put may throw JSONException, which this annotation exposes to Java callers.
     */
    @Throws(JSONException::class)
    fun params(): JSONObject = JSONObject()
        .put("threadId", threadId)
        .put("serviceTier", if (enabled) "fast" else "default")
}
