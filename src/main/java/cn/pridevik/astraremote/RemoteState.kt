/*
 * Holds an immutable snapshot of the remote client's connection, pairing, thread, chat, approval
 * and desktop settings, with derived getters so callers need not combine fields themselves.
 * Control permission is layered: canCreateThread checks login, connection, link and a
 * GatewayStatus built from the gateway fields, canControl adds the watch session of an open
 * thread, and controlHint reports the first failing condition. History, model and error getters
 * read nested objects, so a copy that replaces those objects changes what the getters return.
 */
package cn.pridevik.astraremote

data class RemoteState(
    val connected: Boolean = false,
    val registered: Boolean = false,
    val linked: Boolean = false,
    val desktopOnline: Boolean = false,
    val desktopName: String = "电脑",
    val pairing: Boolean = false,
    val pairingStatus: String = "",
    val threads: List<RemoteThread> = emptyList(),
    val models: List<RemoteModel> = emptyList(),
    val pendingModelSelection: PendingModelSelection? = null,
    val desktopModel: String? = null,
    val desktopEffort: String? = null,
    val threadId: String? = null,
    val threadTitle: String = "新对话",
    val cwd: String = "",
    val items: List<ChatItem> = emptyList(),
    val turnId: String? = null,
    val running: Boolean = false,
    val approvals: List<Approval> = emptyList(),
    val error: String? = null,
    val busy: Boolean = false,
    val backgroundEnabled: Boolean = false,
    val deviceId: String = "",
    val statusText: String = "连接服务器…",
    val nextThreadCursor: String? = null,
    val projectRoots: List<String> = emptyList(),
    val respondingApprovalIds: Set<String> = emptySet(),
    val history: HistoryWindow = HistoryWindow(),
    val watch: WatchSession? = null,
    val sharedSession: Boolean = false,
    val paused: Boolean = true,
    val gatewayCanControl: Boolean = false,
    val capabilities: Set<String> = emptySet(),
    val commandBusy: Boolean = false,
    val gatewayNeedsReconnect: Boolean = false,
    val sharedConnectionEpoch: String? = null,
    val pendingNewCwd: String? = null,
    val connectionEnabled: Boolean = true,
    val artifactDownload: ArtifactDownloadProgress? = null,
    val conversationDrawer: ConversationDrawerState = ConversationDrawerState(),
    val desktopVersion: String? = null,
    val desktopAccount: DesktopAccountSnapshot? = null,
    val threadCatalogLoading: Boolean = false,
    val cloudLoginRequired: Boolean = false,
    val fastMode: DesktopFastMode = DesktopFastMode(),
    val pendingFastModeUpdate: PendingFastModeUpdate? = null,
    val modelsLoading: Boolean = false,
    val continueOffer: RemoteContinueOffer? = null,
    val pendingContinue: PendingContinue? = null,
) {
    // Returns an empty string rather than null when no selection is pending, so empty means no
    // choice has been made.
    val selectedModel: String
        get() = pendingModelSelection?.selectedModel.orEmpty()

    val selectedEffort: String
        get() = pendingModelSelection?.selectedEffort.orEmpty()

    // Pending-continue uncertainty wins over error, which wins over fast-mode uncertainty; the
    // result is null only when all three are absent.
    val visibleError: String?
        get() = pendingContinue?.uncertaintyMessage
            ?: error
            ?: pendingFastModeUpdate?.uncertaintyMessage

    val continueTarget: RemoteContinueAction?
        get() = ContinueActionPolicy.available(this)

    // Toggling is blocked while a continue or fast-mode update is in flight, or while FastMode
    // returns an unavailability hint.
    val canToggleFastMode: Boolean
        get() = pendingContinue == null
            && pendingFastModeUpdate == null
            && FastMode.unavailableHint(this) == null

    val historyLoading: Boolean
        get() = history.loading

    val historyCursor: String?
        get() = history.cursor

    val hasMoreHistory: Boolean
        get() = history.hasMore

    val historyGeneration: Long
        get() = history.generation

    val initialHistoryReady: Boolean
        get() = history.initialReady

    // Every flag must hold, and GatewayStatus.permitsControl decides the gateway part from the
    // desktop, session, pause, control and capability fields.
    val canCreateThread: Boolean
        get() = !cloudLoginRequired &&
            connectionEnabled &&
            connected &&
            linked &&
            GatewayStatus(
                desktopOnline = desktopOnline,
                sharedSession = sharedSession,
                paused = paused,
                canControl = gatewayCanControl,
                capabilities = capabilities,
            ).permitsControl

    // With no thread open, being able to create a thread is enough; with threadId set, the watch
    // must be ready and allow control, and a null watch denies control.
    val canControl: Boolean
        get() = canCreateThread && (threadId == null || watch?.ready == true && watch.canControl)

    // Checks run in order and the first match wins; for example, with connected and desktopOnline
    // both false, the connecting hint is returned. An empty string means there is no hint.
    val controlHint: String
        get() = when {
            cloudLoginRequired -> "请登录云账户"
            !connectionEnabled -> "主机连接已断开"
            !connected -> "连接中…"
            !desktopOnline -> "电脑离线"
            // Both capability strings must be present, so lacking either one gives this hint even
            // when sharedSession is true.
            !sharedSession || "shared-session" !in capabilities || "canonical-items" !in capabilities ->
                "桌面连接不可用"
            paused -> "手机控制已暂停"
            threadId != null && watch?.pending == true -> "同步中…"
            !canControl -> "会话暂不可用"
            else -> ""
        }
}
