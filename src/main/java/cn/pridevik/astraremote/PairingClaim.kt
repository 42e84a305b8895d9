/*
 * Claims a pairing scanned from a desktop QR code. It first makes sure there is a connection and
 * that the device is registered, and derives key material from the QR fields. It then posts this
 * device's public key with a proof to the claim endpoint. Finally it stores the QR as pending for
 * the current transport, marks the state as pairing and wakes the repository.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class PairingClaim(
    private val repository: RemoteRepository,
    private val qr: JSONObject,
    private val pairingId: String
) {
    suspend operator fun invoke() {
        repository.requireConnection()
        // Captured before registration and the request so that the save below applies only to the
        // transport this claim began on.
        val generation = repository.transportGeneration.get()
        repository.ensureRegistered()
        ProtocolCrypto.derive(
            repository.readString("privateKey"),
            qr.getString("desktopPublicKey"),
            qr.getString("secret"),
            pairingId,
            qr.getString("desktopId"),
            repository.readString("deviceId"),
            "mobile-to-desktop"
        )
        val claim = JSONObject().put("publicKey", repository.readString("publicKey")).put(
            "proof",
            ProtocolCrypto.claimProof(
                qr.getString("secret"),
                pairingId,
                repository.readString("deviceId"),
                repository.readString("publicKey")
            )
        )
        // If this request throws, the pending pairing is not saved and the state is not changed.
        repository.api("POST", "/api/v1/pairings/$pairingId/claim", claim)
        repository.saveForTransport(generation) { prefs ->
            prefs.put("pendingPairing", qr)
        }
        repository.mutableState.update {
            it.copy(
                pairing = true,
                statusText = "已扫码，请在电脑上确认配对",
                error = null
            )
        }
        repository.wake.trySend(Unit)
    }
}
