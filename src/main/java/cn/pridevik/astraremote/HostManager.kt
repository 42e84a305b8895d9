package cn.pridevik.astraremote

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The hosts (desktops) this phone controls: the [HostRegistry] kept in its own secure record, one
 * [RemoteRepository] per host, which of them syncs on screen and which in the background, and the
 * summaries the host selector shows.
 */
class HostManager(context: Context) {
    private val context = context.applicationContext
    internal val lock = Any()
    private val store = SecureStore(this.context, HOST_INDEX_NAMESPACE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var registry = runCatching { HostRegistry.decode(store.read()) }.getOrElse { HostRegistry.initial() }
    internal val repositories = LinkedHashMap<String, RemoteRepository>()
    private val collectors = mutableMapOf<String, Job>()
    private val ownership = mutableMapOf<String, HostSyncOwnership>()
    private val removing = mutableSetOf<String>()
    private val pairingDesktops = mutableSetOf<String>()
    private var onScreen = false
    private var serviceActive = false
    private var error: String? = null
    private val mutableState = MutableStateFlow(HostManagerState())
    val state: StateFlow<HostManagerState> = mutableState.asStateFlow()

    init {
        synchronized(lock) {
            registry.hosts.forEach(::attach)
            refreshOwners()
            publish()
        }
    }

    fun active(): RemoteRepository = synchronized(lock) { repositories.getValue(registry.activeHostId) }

    fun activeRepository(id: String): RemoteRepository? = synchronized(lock) { repositories[id] }

    fun selectHost(id: String) = change { registry.select(id) }

    fun addHost() = change {
        registry.add("host-" + UUID.randomUUID().toString().replace("-", "").take(12)).also { next -> attach(next.hosts.last()) }
    }

    fun renameHost(id: String, name: String) = change { registry.rename(id, name) }

    fun setHostEnabled(id: String, enabled: Boolean) = change {
        registry.enable(id, enabled).also { repositories[id]?.setConnectionEnabled(enabled) }
    }

    /** Unpairs the host on the relay where it can, then drops it, its record and its notices. */
    fun removeHost(id: String) {
        val repository = synchronized(lock) {
            require(registry.hosts.any { it.id == id } && id !in removing) { "主机不存在" }
            removing += id
            publish()
            repositories.getValue(id)
        }
        scope.launch {
            runCatching { if (repository.state.value.linked) repository.revoke() }
            synchronized(lock) {
                removing -= id
                repository.dispose()
                collectors.remove(id)?.cancel()
                repositories.remove(id)
                ownership.remove(id)
                runCatching { change { registry.remove(id, "host-" + UUID.randomUUID().toString().replace("-", "").take(12)) } }
                    .onFailure { error = it.message }
                registry.hosts.filter { it.id !in repositories }.forEach(::attach)
                refreshOwners()
                publish()
            }
        }
    }

    fun setOnScreen(visible: Boolean) = synchronized(lock) {
        onScreen = visible
        refreshOwners()
        publish()
    }

    fun isOnScreen(): Boolean = synchronized(lock) { onScreen }

    /** The background sync service started (true) or stopped (false). */
    fun setServiceActive(active: Boolean) = synchronized(lock) {
        serviceActive = active
        refreshOwners()
        publish()
    }

    fun hasBackgroundHosts(): Boolean = synchronized(lock) {
        registry.hosts.any { record ->
            val state = repositories[record.id]?.state?.value
            record.enabled && state?.linked == true && state.backgroundEnabled
        }
    }

    /** Tells each repository whether it syncs on screen and whether it listens in the background. */
    internal fun refreshOwners() {
        registry.hosts.forEach { record ->
            val repository = repositories[record.id] ?: return@forEach
            val state = repository.state.value
            val next = hostSyncOwnership(
                record.id, registry.activeHostId, onScreen, serviceActive, record.enabled, state.linked, state.backgroundEnabled,
            )
            repository.setActiveHost(record.id == registry.activeHostId)
            repository.updateHostDisplayName(record.name.ifBlank { state.desktopName })
            // Only a change is handed on: each call wakes the repository's loop.
            if (ownership.put(record.id, next) != next) {
                repository.setOnScreen(next.visible)
                repository.setSyncServiceActive(next.listener)
            }
        }
    }

    internal fun publish() {
        val hosts = registry.hosts.mapIndexed { index, record ->
            val state = repositories[record.id]?.state?.value ?: RemoteState()
            HostSummary(
                id = record.id,
                name = record.name.ifBlank { if (state.linked) state.desktopName else "主机 ${index + 1}" },
                linked = state.linked,
                enabled = record.enabled,
                online = state.desktopOnline,
                pairing = state.pairing,
                connected = state.connected,
                backgroundEnabled = state.backgroundEnabled,
                removing = record.id in removing,
            )
        }
        val background = registry.hosts.firstOrNull { ownership[it.id]?.listener == true }
        val backgroundState = background?.let { repositories[it.id]?.state?.value }
        mutableState.value = HostManagerState(
            hosts = hosts,
            activeHostId = registry.activeHostId,
            backgroundTitle = backgroundState?.let(BackgroundSyncStatus::title) ?: HostManagerState().backgroundTitle,
            backgroundHostId = background?.id,
            backgroundThreadId = backgroundState?.threadId,
            error = error,
        )
    }

    private fun change(block: () -> HostRegistry) = synchronized(lock) {
        val next = block()
        store.write(next.encode())
        registry = next
        error = null
        refreshOwners()
        publish()
    }

    private fun attach(record: HostRecord) {
        val repository = RemoteRepository(
            context,
            hostId = record.id,
            storeNamespace = record.id,
            account = cloudAccount(context),
            pairingGuard = { desktopId, operation -> guardPairing(record.id, desktopId, operation) },
        )
        if (!record.enabled) repository.setConnectionEnabled(false)
        repositories[record.id] = repository
        collectors[record.id] = scope.launch { collectRepositoryState(repository, this@HostManager, record) }
    }

    /** One desktop is paired on one host only, and never twice at the same time. */
    private suspend fun guardPairing(hostId: String, desktopId: String, operation: suspend () -> Unit) {
        synchronized(lock) {
            require(repositories.none { (id, other) -> id != hostId && other.desktopIdentity() == desktopId }) { "这台电脑已在其他主机中配对" }
            require(pairingDesktops.add(desktopId)) { "这台电脑正在配对" }
        }
        try {
            operation()
        } finally {
            synchronized(lock) { pairingDesktops.remove(desktopId) }
        }
    }
}

fun hostManager(context: Context): HostManager = (context.applicationContext as AstraApplication).hostManager
