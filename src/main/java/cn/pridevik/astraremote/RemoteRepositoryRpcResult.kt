/*
 * Suspends until the deferred completes and returns its JSON result, rethrowing its failure.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONObject

private suspend fun RemoteRepository.awaitRpcResult(deferred: CompletableDeferred<JSONObject>): JSONObject = deferred.await()
