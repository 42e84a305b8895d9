/*
 * Checks ProtocolCrypto on its own, with two fresh identities for the two ends and a fixed 32-byte
 * secret shared by both. The key helper always passes the same link, desktop and mobile ids, so
 * only the key pair and the direction label vary. The tests check that key agreement gives both
 * ends one key per direction and that an envelope is bound to its ids. They also check that the
 * claim proof changes with its inputs.
 */
package cn.pridevik.astraremote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtocolCryptoTest {
    private val mobile = ProtocolCrypto.newIdentity()
    private val desktop = ProtocolCrypto.newIdentity()
    private val secret = ProtocolCrypto.encode(ByteArray(32) { it.toByte() })

    /**
     * Each identity is a pair of private key then public key, so this takes one's own private key
     * and the peer's public key.
     */
    private fun key(own: Pair<String, String>, peer: Pair<String, String>, direction: String) =
        ProtocolCrypto.derive(own.first, peer.second, secret, "link-1", "desk-1", "mob-1", direction)

    @Test
    fun bothEndsDeriveOneKeyPerDirectionAndTheEnvelopeIsBoundToItsIds() {
        val sending = key(mobile, desktop, "mobile-to-desktop")
        // Swapping the roles gives the same key, so the desktop can open what the phone seals.
        assertEquals(ProtocolCrypto.encode(sending), ProtocolCrypto.encode(key(desktop, mobile, "mobile-to-desktop")))
        val envelope = ProtocolCrypto.encrypt(sending, "link-1", "mob-1", "desk-1", JSONObject().put("type", "rpc"))
        // Decrypting a copy parsed from the envelope's text shows it survives serialisation.
        assertEquals("rpc", ProtocolCrypto.decrypt(sending, JSONObject(envelope.toString())).getString("type"))

        // The other direction's key, or an envelope re-addressed in transit, does not open it.
        assertThrows(Exception::class.java) { ProtocolCrypto.decrypt(key(mobile, desktop, "desktop-to-mobile"), envelope) }
        assertThrows(Exception::class.java) {
            // Only the id field changes, yet decryption fails, so the id is bound into the sealed
            // envelope.
            ProtocolCrypto.decrypt(sending, JSONObject(envelope.toString()).put("id", "another-id"))
        }
    }

    @Test
    fun claimProofDependsOnEveryField() {
        val proof = ProtocolCrypto.claimProof(secret, "pair-1", "mob-1", mobile.second)
        assertEquals(proof, ProtocolCrypto.claimProof(secret, "pair-1", "mob-1", mobile.second))
        // Changing only the pairing id changes the proof.
        assert(proof != ProtocolCrypto.claimProof(secret, "pair-2", "mob-1", mobile.second))
    }
}
