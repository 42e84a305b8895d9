/*
 * Sends one artifact request, passing a check that calls checkSelected with the captured
 * selection, generation and pair id.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

internal suspend fun RemoteRepository.artifactStep(
    selected: RemoteState, generation: Long, pairId: String, method: String, params: JSONObject
): JSONObject = artifactRequest(method, params) {
    checkSelected(selected, generation, pairId)
}
