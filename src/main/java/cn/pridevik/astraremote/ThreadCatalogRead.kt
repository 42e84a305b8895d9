/*
 * Bundles the inputs of one catalog read, including its authority and whether the loaded tail
 * should survive.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

internal data class ThreadCatalogRead(
    val selected: RemoteState,
    val transport: Long,
    val pairId: String?,
    val catalog: Long,
    val progressTicket: Long,
    val params: JSONObject,
    val flightTicket: Long,
    val authority: ThreadCatalogAuthority,
    val preserveTail: Boolean
)
