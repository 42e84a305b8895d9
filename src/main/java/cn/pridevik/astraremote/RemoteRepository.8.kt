package cn.pridevik.astraremote

import android.os.Build
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RemoteRepository(
    private val account: RelayAccount,
    private val scope: CoroutineScope
) {
    private val data = account.data

    private val lock = Any()
    private val approvalStateLock = Any()
    private val messageImages = linkedMapOf<String, ComposerImage>()
    private val registrationLock = Mutex()
    private val calls = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val wake = Channel<Unit>(1, BufferOverflow.DROP_LATEST)
    private val mutableState = MutableStateFlow(RemoteState())
    val state: StateFlow<RemoteState> = mutableState.asStateFlow()
    private var gatewayStatusJob: Job? = null
    @Volatile private var lastGatewayStatusAt = 0L
    private var lastGatewayStatusRequestAt = 0L
    @Volatile private var lastSuccessfulPollAt = 0L
    val transportGeneration = AtomicLong()
    val payloadReassembler = PayloadReassembler()

    /**
     * Holds the approval lock so approval state cannot be saved while the record is being cleared.
     */
    private fun resetRetiredRelayDevice(generation: Long) = synchronized(approvalStateLock) {
        saveForTransport(generation) { record ->
            listOf(
                "deviceId",
                "token",
                "link",
                "pendingPairing",
                "cursor",
                "seen",
                "lastThreadId",
                "lastLinkCheck"
            ).forEach(record::remove)
            ApprovalPersistence.clear(record)
            NotificationLedger.clear(record)
            // Bumping the generation makes any write still tagged with the old one stale, so
            // in-flight work from the retired pairing cannot repopulate the record.
            val currentGeneration = transportGeneration.incrementAndGet()
            payloadReassembler.reset(currentGeneration)
            lastGatewayStatusAt = 0L
            lastSuccessfulPollAt = 0L
            // Lets the next gateway status request go out right away.
            lastGatewayStatusRequestAt = -15_000L
        }
        closeTransport()
        resetNotificationWatch(clearMetadata = true)
        cancelStartupCatalog()
        gatewayStatusJob?.cancel()
        gatewayStatusJob = null
        synchronized(messageImages) { messageImages.clear() }
        // Pending calls are cancelled rather than left waiting, since their replies would belong
        // to the retired device.
        calls.values.forEach {
            it.cancel(CancellationException("原配对已失效"))
        }
        // Cleared after cancelling so no waiter is dropped without being resumed.
        calls.clear()
        mutableState.update {
            it.copy(
                websocketConnected = false,
                registered = false,
                linked = false,
                gatewayOnline = false,
                pendingPairing = false,
                threads = emptyList(),
                selectedThreadId = null,
                selectedThreadTitle = null,
                activeTurnId = null,
                pendingApproval = null,
                messages = emptyList(),
                gatewayAuthStatus = null,
                loading = false,
                gatewayCandidates = emptyList(),
                connectionError = cloudAccountErrorMessage("device_reset_required"),
                deviceId = "",
                statusMessage = "请重新扫描电脑二维码",
                seenIds = emptySet(),
                history = it.history.clear(),
                pendingPrompt = null,
                confirmDeviceRemoval = false,
                selectedModel = null,
                reasoningEffort = null,
                fastMode = DesktopFastMode(),
                fastModeError = null,
                linkedDesktopName = null,
                linkCode = null
            )
        }
        // Wakes the loop so it notices the reset at once; the channel keeps at most one pending
        // signal, so repeated wakes collapse.
        wake.trySend(Unit)
    }

    suspend fun ensureRegistered(): Unit = withContext(Dispatchers.IO) {
        // Serialise first-time registration so parallel calls cannot create duplicate
        // device identities or overwrite one another's credentials.
        registrationLock.withLock {
            requireConnection()
            requireRelayBudget()
            // Captured before any network call so the saves below are tied to the transport this
            // registration started on; a reset in between advances the generation.
            val generation = transportGeneration.get()
            // Stops before any key or token is written when secure storage has already failed.
            if (data.optBoolean("storageError")) throw IOException("安全存储失效，请重置本机")
            // Called for its side effect of requiring a valid account session before device
            // registration.
            account.accessToken()
            // Keys are generated only once; an existing private key is reused so the public key
            // already registered stays valid.
            if (readString("privateKey").isBlank()) {
                val keys = ProtocolCrypto.newIdentity()
                saveForTransport(generation) {
                    it.put("privateKey", keys.first)
                    .put("publicKey", keys.second)
                }
            }
            // Registration runs only when no token is stored, so a repeat call after success goes
            // straight to claiming.
            if (readString("token").isBlank()) {
                val body = JSONObject().put("role", "mobile")
                    .put("name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("publicKey", readString("publicKey"))
                val registered = api("POST", "/api/v1/devices", body, auth = false)
                saveForTransport(generation) {
                    it.put("deviceId", registered.getString("deviceId"))
                    .put("token", registered.getString("token"))
                }
                mutableState.update { it.copy(registered = true, deviceId = readString("deviceId")) }
            }
            try {
                account.claimDevice(readString("token"))
            } catch (error: CloudAccountException) {
                // Only this specific conflict wipes local identity; every other claim failure is
                // rethrown without touching stored credentials.
                if (error.status == 409 && error.code == "device_reset_required") {
                    resetRetiredRelayDevice(generation)
                }
                // Rethrown even after a reset so the caller still sees the failure and does not
                // treat the device as registered.
                throw error
            }
        }
    }

}
