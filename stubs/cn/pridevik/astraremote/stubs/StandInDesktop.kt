// Stand-in for the desktop program (the host around the coding agent, which is not rebuilt): a
// relay device with its own P-256 key pair that signs in to a cloud account, makes pairing QR
// codes, approves claims whose proof checks, opens the phone's sealed frames with its own JDK
// crypto and answers each one. Its agent is plain: it answers a message with a reply computed from
// it, raises an approval for a message that starts with "/approve" and a question for one that
// starts with "/ask". Its files come from the real folder [projectRoot]. The server can hold
// several at once, each with its own keys, device, mailbox and folder; one can withdraw its links,
// go offline, pause phone control or keep control to itself.
package cn.pridevik.astraremote.stubs

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StandInDesktop(private val relay: StandInRelay, val projectRoot: File, private val name: String = "Stand-in desktop") {
    /** The origin the QR codes name; the server sets it. */
    var server = ""

    private val random = SecureRandom()
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKey = b64url(keys.public.encoded)
    private var device: StandInRelay.Device? = null
    private val secrets = mutableMapOf<String, ByteArray>()
    private val mobiles = mutableMapOf<String, String>()
    private var after = 0L
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-desktop").apply { isDaemon = true } }
    private val agent = StandInAgent(this)
    val connectionEpoch = "epoch-" + UUID.randomUUID()

    val signedIn get() = device != null

    /** What its status frames report: the desktop online, phone control paused, control given to the phone. */
    @Volatile var online = true
        private set
    @Volatile var paused = false
        private set
    @Volatile var canControl = true
        private set

    /** The address of the account it signed in with, which its desktop account reports. */
    @Volatile var accountEmail = ""
        private set

    init {
        // A status frame at least every 30 s keeps the phone from marking the desktop offline.
        worker.scheduleWithFixedDelay({ runCatching { broadcast(agent.status()) } }, 30, 30, TimeUnit.SECONDS)
    }

    /** The desktop signs in to the cloud account [login] and registers itself with the relay. */
    fun signIn(login: String, password: String, cloud: StandInCloud) {
        val access = cloud.handle("POST", "/api/v1/auth/login", JSONObject().put("login", login).put("password", password), null)
            .getString("accessToken")
        device = relay.register(cloud.accountIdFor(access), "desktop", name, publicKey)
        accountEmail = cloud.handle("GET", "/api/v1/auth/me", JSONObject(), access).getJSONObject("user").optString("email")
        // Mailbox cursors are per device: a new registration reads its own mailbox from the start.
        after = 0L
    }

    /** A new pairing QR code (the JSON text the phone scans), valid for five minutes. */
    fun pairingQr(): String {
        val desktop = checkNotNull(device) { "the stand-in desktop has not signed in" }
        val pairing = relay.openPairing(desktop, System.currentTimeMillis() + 5 * 60_000)
        val secret = ByteArray(32).also(random::nextBytes)
        synchronized(this) { secrets[pairing.id] = secret }
        return JSONObject().put("v", 1).put("server", server).put("pairingId", pairing.id).put("desktopId", desktop.id)
            .put("desktopPublicKey", publicKey).put("secret", b64url(secret)).put("expiresAt", pairing.expiresAt).toString()
    }

    /** The pairing QR code as a PNG image (black modules on white), for the gallery job. */
    fun pairingQrPng(text: String = pairingQr(), file: File): File = QrImage.write(text, file)

    fun stop() = worker.shutdownNow()

    /** The desktop goes offline or online, pauses phone control or takes control back, and tells every paired phone. */
    fun report(online: Boolean, paused: Boolean, canControl: Boolean) {
        this.online = online
        this.paused = paused
        this.canControl = canControl
        broadcast(agent.status())
    }

    /** The person at the desktop sends [text] in its newest conversation, which the phone follows as any turn. */
    fun say(text: String) = worker.execute { synchronized(this) { mobiles.keys.firstOrNull() }?.let { agent.say(it, text) } }

    /** The desktop withdraws every link it has, through the relay, as a desktop that unpairs does. */
    fun unlink() = synchronized(this) { mobiles.keys.toList() }.forEach { relay.unlink(it, device!!) }

    /** The relay delivered an envelope to [recipientId]: this desktop reads its mailbox if it is the one. */
    fun delivered(recipientId: String) {
        if (recipientId == device?.id) worker.execute(::drain)
    }

    /** A link was removed, by either side: its keys are forgotten. */
    fun unlinked(link: StandInRelay.Link) = synchronized(this) { secrets.remove(link.id); mobiles.remove(link.id) }

    /** Approves a claim on one of this desktop's pairings whose proof checks. */
    fun approveClaim(pairing: StandInRelay.Pairing, mobile: StandInRelay.Device, body: JSONObject): Boolean {
        val secret = synchronized(this) { secrets[pairing.id] } ?: return false
        val expected = b64url(hmac(secret, "claim|${pairing.id}|${mobile.id}|${mobile.publicKey}".toByteArray()))
        if (!MessageDigest.isEqual(expected.toByteArray(), body.optString("proof").toByteArray())) return false
        synchronized(this) { mobiles[pairing.id] = mobile.id }
        return true
    }

    private fun key(linkId: String, direction: String): ByteArray {
        val (secret, mobileId) = synchronized(this) { secrets.getValue(linkId) to mobiles.getValue(linkId) }
        val mobile = checkNotNull(relay.device(mobileId))
        val peer: PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64urlDecode(mobile.publicKey)))
        val shared = KeyAgreement.getInstance("ECDH").apply { init(keys.private as PrivateKey); doPhase(peer, true) }.generateSecret()
        val root = hmac(secret, shared)
        return hmac(root, "astra-remote-v1|$linkId|${device!!.id}|$mobileId|$direction".toByteArray() + byteArrayOf(1))
    }

    /** Reads the desktop's mailbox and answers each frame from a phone. */
    private fun drain() {
        val desktop = device ?: return
        while (true) {
            val page = relay.messages(desktop, after, 100)
            val messages = page.getJSONArray("messages")
            if (messages.length() == 0) return
            for (i in 0 until messages.length()) {
                val message = messages.getJSONObject(i)
                after = message.getLong("cursor")
                val envelope = message.getJSONObject("envelope")
                val frame = runCatching { open(envelope) }.getOrNull() ?: continue
                runCatching { agent.receive(envelope.getString("linkId"), frame) }
                    .onFailure { println("[stand-in desktop] frame failed: $it") }
            }
        }
    }

    /** Opens a sealed envelope from the phone (AES-256-GCM, AAD of the routing fields). */
    fun open(envelope: JSONObject): JSONObject {
        val linkId = envelope.getString("linkId")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(linkId, "mobile-to-desktop"), "AES"), GCMParameterSpec(128, b64urlDecode(envelope.getString("nonce"))))
        cipher.updateAAD(aad(envelope))
        return JSONObject(String(cipher.doFinal(b64urlDecode(envelope.getString("ciphertext")))))
    }

    /** Seals [frame] for the phone on [linkId]. */
    fun seal(linkId: String, frame: JSONObject): JSONObject {
        val mobileId = synchronized(this) { mobiles.getValue(linkId) }
        val nonce = ByteArray(12).also(random::nextBytes)
        val envelope = JSONObject().put("v", 1).put("linkId", linkId).put("senderId", device!!.id).put("recipientId", mobileId)
            .put("id", UUID.randomUUID().toString()).put("nonce", b64url(nonce))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(linkId, "desktop-to-mobile"), "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad(envelope))
        return envelope.put("ciphertext", b64url(cipher.doFinal(frame.toString().toByteArray())))
    }

    /** Sends [frame] to the phone on [linkId] through the relay's mailbox. */
    fun send(linkId: String, frame: JSONObject) {
        if (synchronized(this) { linkId !in mobiles } || relay.link(linkId) == null) return
        relay.post(device!!, seal(linkId, frame))
    }

    /** Sends [frame] to every paired phone. */
    fun broadcast(frame: JSONObject) = synchronized(this) { mobiles.keys.toList() }.forEach { send(it, frame) }

    private fun aad(envelope: JSONObject) =
        "1|${envelope.getString("linkId")}|${envelope.getString("senderId")}|${envelope.getString("recipientId")}|${envelope.getString("id")}".toByteArray()

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    companion object {
        fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun b64urlDecode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
        fun sha256Hex(bytes: ByteArray) = String.format("%064x", BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)))
    }
}
