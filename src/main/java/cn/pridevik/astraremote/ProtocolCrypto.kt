/*
 * Implements the remote-link protocol's cryptography: P-256 identity keys, HMAC-SHA256 claim
 * proofs, session-key derivation and AES-GCM message envelopes, with all binary values passed
 * around as unpadded URL-safe Base64 text. newIdentity supplies the key strings that derive
 * consumes together with a shared 32-byte secret. derive yields the 32-byte key that encrypt and
 * decrypt use. Both bind the envelope's routing fields through aad, so altering linkId, senderId,
 * recipientId or id after encryption makes decryption fail.
 */
package cn.pridevik.astraremote

import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object ProtocolCrypto {
    /**
     * One generator supplies both key-generation randomness and encrypt's default 12-byte nonces.
     */
    private val random = SecureRandom()
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun decode(text: String): ByteArray {
        // Rejects input over 9,000,000 characters or containing any character outside the URL-safe
        // alphabet, including '=' padding.
        require(text.length <= 9_000_000 && text.matches(Regex("[A-Za-z0-9_-]*"))) { "无效的加密数据" }
        return Base64.getUrlDecoder().decode(text)
    }

    fun newIdentity(): Pair<String, String> {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()
        // Returned as (private, public) in PKCS#8 and X.509 DER form, the encodings privateKey and
        // derive parse.
        return encode(pair.private.encoded) to encode(pair.public.encoded)
    }

    fun privateKey(encoded: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decode(encoded)))

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    fun claimProof(secret: String, pairingId: String, mobileId: String, publicKey: String): String =
        encode(hmac(decode(secret), "claim|$pairingId|$mobileId|$publicKey".toByteArray()))

    // Derives a per-direction session key from an ECDH exchange on P-256, keyed by the shared secret.
    fun derive(
        privateKey: String,
        peerPublicKey: String,
        secret: String,
        linkId: String,
        desktopId: String,
        mobileId: String,
        direction: String,
    ): ByteArray {
        require(direction == "mobile-to-desktop" || direction == "desktop-to-mobile")
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(peerPublicKey))) as ECPublicKey
        val expected = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        // Every domain parameter must equal P-256's, so a key on any other curve is refused before
        // agreement.
        require(peer.params.curve == expected.curve && peer.params.generator == expected.generator &&
            peer.params.order == expected.order && peer.params.cofactor == expected.cofactor) {
            "桌面密钥必须使用 P-256"
        }
        val shared = KeyAgreement.getInstance("ECDH").apply { init(ProtocolCrypto.privateKey(privateKey)); doPhase(peer, true) }
        val exchangeKey = decode(secret)
        require(exchangeKey.size == 32)
        // Keyed by the exchange secret over the raw ECDH output, this is the extract step of
        // HKDF-SHA256.
        val root = hmac(exchangeKey, shared.generateSecret())
        // The trailing 0x01 byte makes the next HMAC the first HKDF expand block, and the
        // direction string gives each direction a different 32-byte key.
        val info = "astra-remote-v1|$linkId|$desktopId|$mobileId|$direction".toByteArray() + byteArrayOf(1)
        return hmac(root, info)
    }

    /**
     * The fields are read from the envelope itself, so encrypt must put them in first, and
     * getString throws if any is missing.
     */
    fun aad(envelope: JSONObject): ByteArray =
        "1|${envelope.getString("linkId")}|${envelope.getString("senderId")}|${envelope.getString("recipientId")}|${envelope.getString("id")}".toByteArray()

    fun encrypt(
        key: ByteArray,
        linkId: String,
        sender: String,
        recipient: String,
        payload: JSONObject,
        id: String = UUID.randomUUID().toString(),
        nonce: ByteArray = ByteArray(12).also(random::nextBytes),
    ): JSONObject {
        require(key.size == 32 && nonce.size == 12)
        val envelope = JSONObject()
            .put("v", 1)
            .put("linkId", linkId)
            .put("senderId", sender)
            .put("recipientId", recipient)
            .put("id", id)
            .put("nonce", encode(nonce))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad(envelope))
        // The stored ciphertext carries the 16-byte GCM tag at its end.
        return envelope.put("ciphertext", encode(cipher.doFinal(payload.toString().toByteArray())))
    }

    fun decrypt(key: ByteArray, envelope: JSONObject): JSONObject {
        require(key.size == 32 && envelope.getInt("v") == 1)
        val nonce = decode(envelope.getString("nonce"))
        require(nonce.size == 12)
        val encrypted = decode(envelope.getString("ciphertext"))
        // The range allows 16 bytes for the tag up to 6,291,456 plaintext bytes plus the tag.
        require(encrypted.size in 16..6_291_472)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad(envelope))
        // doFinal throws when the tag fails to verify, so JSON is parsed only from authenticated
        // bytes.
        return JSONObject(String(cipher.doFinal(encrypted)))
    }
}
