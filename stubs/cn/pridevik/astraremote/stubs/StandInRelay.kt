// Stand-in for the relay: device registration, pairing records, links, and a per-device mailbox
// with integer cursors through which phone and desktop exchange their sealed envelopes. Every call
// needs a valid cloud session (X-Astra-Session); device calls also the device token.
package cn.pridevik.astraremote.stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInRelay(private val cloud: StandInCloud) {
    class Device(val id: String, val token: String, val accountId: String, val role: String, val name: String, val publicKey: String)
    class Pairing(val id: String, val desktopId: String, val expiresAt: Long) {
        var status = "pending"
        var mobileId: String? = null
    }
    class Link(val id: String, val desktopId: String, val mobileId: String)
    private class Message(val cursor: Long, val envelope: JSONObject)

    private val random = SecureRandom()
    private val devices = mutableListOf<Device>()
    private val pairings = mutableMapOf<String, Pairing>()
    private val links = mutableMapOf<String, Link>()
    private val mailboxes = mutableMapOf<String, MutableList<Message>>()
    private val cursors = mutableMapOf<String, Long>()

    /** The release that GET /api/v1/releases/android offers; none until one is set. */
    @Volatile var release: JSONObject? = null

    /** Called with each pairing claim: it approves (returns true) when the claim's proof checks. */
    var onClaim: (pairing: Pairing, mobile: Device, body: JSONObject) -> Boolean = { _, _, _ -> false }

    /** Called after an envelope lands in a device's mailbox. */
    var onDelivered: (recipientId: String) -> Unit = {}

    /** Called when a link is removed. */
    var onUnlinked: (Link) -> Unit = {}

    @Synchronized
    fun register(accountId: String, role: String, name: String, publicKey: String): Device {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        return Device("dev-" + UUID.randomUUID(), token, accountId, role, name, publicKey).also { devices += it }
    }

    @Synchronized
    fun openPairing(desktop: Device, expiresAt: Long): Pairing =
        Pairing("pair-" + UUID.randomUUID().toString().replace("-", ""), desktop.id, expiresAt).also { pairings[it.id] = it }

    @Synchronized
    fun link(id: String): Link? = links[id]

    fun device(id: String): Device? = synchronized(this) { devices.firstOrNull { it.id == id } }

    /** The cloud's device claim: the device must belong to the claiming account. */
    @Synchronized
    fun claim(accountId: String, deviceToken: String): JSONObject {
        val device = devices.firstOrNull { it.token == deviceToken }
        if (device == null || device.accountId != accountId) throw Refusal(409, "device_reset_required")
        return JSONObject()
    }

    fun handle(method: String, path: String, query: Map<String, String>, body: JSONObject, session: String?, bearer: String?): JSONObject {
        if (method == "GET" && path == "/api/v1/releases/android") {
            return release ?: JSONObject().put("available", false)
        }
        val accountId = cloud.accountIdFor(session)
        if (method == "POST" && path == "/api/v1/devices") {
            val role = body.optString("role")
            if (role !in setOf("mobile", "desktop") || body.optString("publicKey").isBlank()) throw Refusal(400, "invalid_request")
            val device = register(accountId, role, body.optString("name"), body.getString("publicKey"))
            return JSONObject().put("deviceId", device.id).put("token", device.token)
        }
        val device = synchronized(this) { devices.firstOrNull { it.token == bearer } } ?: throw Refusal(401, "unauthorized")
        if (device.accountId != accountId) throw Refusal(403, "device_account_mismatch")
        val parts = path.removePrefix("/api/v1/").split('/')
        return when {
            method == "POST" && parts.size == 3 && parts[0] == "pairings" && parts[2] == "claim" -> claimPairing(parts[1], device, body)
            method == "GET" && parts.size == 2 && parts[0] == "pairings" -> pairingStatus(parts[1], device)
            method == "GET" && path == "/api/v1/links" -> linksOf(device)
            method == "DELETE" && parts.size == 2 && parts[0] == "links" -> unlink(parts[1], device)
            method == "GET" && path == "/api/v1/messages" -> messages(device, query["after"]?.toLong() ?: 0, query["limit"]?.toInt() ?: 100)
            method == "POST" && path == "/api/v1/messages" -> post(device, body)
            else -> throw Refusal(404, "not_found")
        }
    }

    private fun claimPairing(id: String, mobile: Device, body: JSONObject): JSONObject {
        val pairing = synchronized(this) { pairings[id] } ?: throw Refusal(404, "pairing_not_found")
        val desktop = device(pairing.desktopId) ?: throw Refusal(404, "pairing_not_found")
        if (desktop.accountId != mobile.accountId) throw Refusal(403, "account_mismatch")
        if (mobile.role != "mobile" || body.optString("publicKey") != mobile.publicKey) throw Refusal(400, "invalid_request")
        synchronized(this) {
            if (pairing.status != "pending" || pairing.mobileId != null) throw Refusal(409, "pairing_claimed")
            if (pairing.expiresAt <= System.currentTimeMillis()) {
                pairing.status = "expired"
                throw Refusal(410, "pairing_expired")
            }
            pairing.mobileId = mobile.id
        }
        if (onClaim(pairing, mobile, body)) synchronized(this) {
            pairing.status = "approved"
            links[pairing.id] = Link(pairing.id, pairing.desktopId, mobile.id)
        } else synchronized(this) { pairing.status = "rejected" }
        return JSONObject()
    }

    @Synchronized
    private fun pairingStatus(id: String, device: Device): JSONObject {
        val pairing = pairings[id]?.takeIf { it.mobileId == device.id } ?: throw Refusal(404, "pairing_not_found")
        if (pairing.status == "pending" && pairing.expiresAt <= System.currentTimeMillis()) pairing.status = "expired"
        val reply = JSONObject().put("status", if (pairing.status == "approved" && links[id] == null) "revoked" else pairing.status)
        if (pairing.status == "approved") {
            val desktop = devices.first { it.id == pairing.desktopId }
            reply.put("desktopId", desktop.id).put("desktopPublicKey", desktop.publicKey).put("linkId", pairing.id)
        }
        return reply
    }

    @Synchronized
    private fun linksOf(device: Device) = JSONObject().put("links", JSONArray(links.values
        .filter { device.id == it.mobileId || device.id == it.desktopId }
        .map { link ->
            val peer = devices.first { it.id == if (device.id == link.mobileId) link.desktopId else link.mobileId }
            JSONObject().put("linkId", link.id).put("peerPublicKey", peer.publicKey).put("peerName", peer.name)
        }))

    fun unlink(id: String, device: Device): JSONObject {
        val link = synchronized(this) {
            links[id]?.takeIf { device.id == it.mobileId || device.id == it.desktopId }?.also { links.remove(id) }
        } ?: throw Refusal(404, "link_not_found")
        onUnlinked(link)
        return JSONObject()
    }

    /** A device's own mailbox page after [after], as the mailbox API answers it. */
    @Synchronized
    fun messages(device: Device, after: Long, limit: Int): JSONObject {
        val page = mailboxes[device.id].orEmpty().filter { it.cursor > after }.take(limit.coerceIn(1, 100))
        return JSONObject()
            .put("messages", JSONArray(page.map { JSONObject().put("cursor", it.cursor).put("envelope", it.envelope) }))
            .put("nextCursor", page.lastOrNull()?.cursor ?: after)
    }

    /** Stores one envelope for its recipient, after checking it travels on a live link. */
    fun post(sender: Device, envelope: JSONObject): JSONObject {
        val recipient = synchronized(this) {
            if (envelope.optInt("v") != 1 || envelope.optString("ciphertext").isBlank()) throw Refusal(400, "invalid_body")
            if (envelope.optString("senderId") != sender.id) throw Refusal(403, "sender_mismatch")
            val link = links[envelope.optString("linkId")] ?: throw Refusal(403, "inactive_link")
            val recipient = envelope.optString("recipientId")
            if (setOf(sender.id, recipient) != setOf(link.mobileId, link.desktopId)) throw Refusal(403, "invalid_recipient")
            val cursor = (cursors[recipient] ?: 0) + 1
            cursors[recipient] = cursor
            mailboxes.getOrPut(recipient) { mutableListOf() } += Message(cursor, envelope)
            recipient
        }
        onDelivered(recipient)
        return JSONObject()
    }
}
