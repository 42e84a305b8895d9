package cn.pridevik.astraremote

import cn.pridevik.astraremote.stubs.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's ProtocolCrypto against the stand-in desktop's own JDK implementation, through the relay. */
class DesktopCryptoTest {
    private val server = StandInServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun aFrameTheAppSealsIsAnsweredByTheDesktop() {
        val cloud = server.cloud
        val account = cloud.registerAccount("dana", "d@example.org", "correct horse battery")
        server.desktop.signIn("dana", "correct horse battery", cloud)

        val (privateKey, publicKey) = ProtocolCrypto.newIdentity()
        val phone = server.relay.register(cloud.accountIdFor(account.getString("accessToken")), "mobile", "phone", publicKey)
        val qr = JSONObject(server.desktop.pairingQr())
        val pairingId = qr.getString("pairingId")
        // The proof is computed from the QR's secret, the pairing id, the phone's relay id and its
        // public key, so the claim below carries that same public key.
        val proof = ProtocolCrypto.claimProof(qr.getString("secret"), pairingId, phone.id, publicKey)
        server.relay.handle("POST", "/api/v1/pairings/$pairingId/claim", emptyMap(), JSONObject().put("publicKey", publicKey).put("proof", proof),
            account.getString("accessToken"), phone.token)

        // Only the direction label differs between the two keys: the call is sealed with
        // mobile-to-desktop and replies are opened with desktop-to-mobile.
        fun key(direction: String) = ProtocolCrypto.derive(privateKey, qr.getString("desktopPublicKey"), qr.getString("secret"),
            pairingId, qr.getString("desktopId"), phone.id, direction)
        val rpc = JSONObject().put("type", "rpc").put("id", "call-1").put("method", "remote/status").put("params", JSONObject())
        server.relay.post(phone, ProtocolCrypto.encrypt(key("mobile-to-desktop"), pairingId, phone.id, qr.getString("desktopId"), rpc))

        // Polls for at most 5 s, sleeping 50 ms between rounds; each round rereads the mailbox
        // from cursor 0, so every reply so far is decrypted again and the first whose id is call-1
        // is kept.
        val deadline = System.currentTimeMillis() + 5_000
        var answer: JSONObject? = null
        while (answer == null && System.currentTimeMillis() < deadline) {
            val messages = server.relay.messages(phone, 0, 100).getJSONArray("messages")
            answer = (0 until messages.length()).map { ProtocolCrypto.decrypt(key("desktop-to-mobile"), messages.getJSONObject(it).getJSONObject("envelope")) }
                .firstOrNull { it.optString("id") == "call-1" }
            if (answer == null) Thread.sleep(50)
        }
        // If the deadline passes, answer stays null and this assertion fails comparing against
        // null.
        assertEquals("rpc.result", answer?.getString("type"))
        assertEquals(true, answer?.getJSONObject("result")?.getBoolean("desktopOnline"))
    }
}
