package cn.pridevik.astraremote

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import org.json.JSONObject

// RemoteApp wires up the remote state, the drawer, the host, model, approval
// and dialog flows, and the launchers for camera, gallery, images,
// permissions and file creation.
@Composable
private fun RemoteApp(
    repository: RemoteRepository,
    manager: HostManager,
    managerState: HostManagerState,
    drafts: MutableState<ComposerDrafts>,
    draftReset: Int = 0,
) {
    val state by repository.state.collectAsState()
    val accountContext = LocalContext.current
    val accountManager = cloudAccount(accountContext)
    val cloudAccountState by accountManager.state.collectAsState()
    // Null when the active id matches no stored host. The name then falls back to the one reported
    // in the remote state.
    val activeHost = managerState.hosts.firstOrNull { it.id == managerState.activeHostId }
    val currentDesktopName = activeHost?.name ?: state.desktopName
    val context = LocalContext.current
    val coroutines = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Keyed on the drawer value, so the sync restarts on every open or close, not just once.
    LaunchedEffect(repository, drawer.currentValue) {
        drawerSync(drawer, repository)
    }
    var screen by rememberSaveable { mutableStateOf("chat") }
    // Enabled only on settings and cloud: cloud steps back to settings, settings to chat. On chat
    // the back press goes to the system.
    BackHandler(screen == "settings" || screen == "cloud") {
        screen = if (screen == "cloud") "settings" else "chat"
    }
    val keyboard = LocalFocusManager.current
    LaunchedEffect(screen) {
        focusReset(keyboard, screen)
    }
    LaunchedEffect(draftReset) {
        epochSync(draftReset, drawer, screen)
    }
    // Without a thread id, drafts are keyed by history generation, so a new generation starts an
    // empty local draft while the old one is kept under its own key.
    val draftKey = state.threadId ?: localDraftKey(state.historyGeneration)
    val text = drafts.value.text(draftKey)
    val images = drafts.value.images(draftKey)
    val imagePickerTarget = remember { mutableStateOf<ImagePickerTarget?>(null) }
    val pendingImages = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Counts only pending images bound for the current draft key, so images loading into another
    // thread's draft do not show a spinner here.
    val imageLoading = pendingImages.value.any { drafts.value.imageDestination(it) == draftKey }
    val input = remember { mutableStateOf("") }
    val showModelPicker = remember { mutableStateOf(false) }
    val hostSheet = remember { mutableStateOf(false) }
    val showConnectionDetails = remember { mutableStateOf(false) }
    val hostError = remember { mutableStateOf<String?>(null) }
    val hostDialogError = remember { mutableStateOf<String?>(null) }
    val showApprovals = remember { mutableStateOf(false) }
    val approvalResponse = remember { mutableStateOf<Pair<Approval, JSONObject>?>(null) }
    val downloadedJson = remember { mutableStateOf<JSONObject?>(null) }
    val downloadedFile = remember { mutableStateOf<File?>(null) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val showReset = remember { mutableStateOf(false) }
    val showConfirmDisconnect = remember { mutableStateOf(false) }
    val desktopName = remember { mutableStateOf("") }
    // Read once at first composition. After that it changes only through the callbacks that
    // receive this state.
    val notificationsAllowed = remember {
        mutableStateOf(RemoteNotifications.canPost(context))
    }
    val backgroundUnrestricted = remember { mutableStateOf(isBackgroundUnrestricted(context)) }
    val pendingSystemAction = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A null result, such as a cancelled scan, starts no action.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { contents ->
            repository.runAction { cameraAction(repository, contents) }
        }
    }
    // A null uri means the picker was closed without a choice and is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) repository.runAction { galleryAction(repository, context, uri) }
    }
    // Each pick is capped at 4 images.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(4),
    ) { uris ->
        imagesPicked(coroutines, imagePickerTarget, pendingImages, context, repository, drafts, uris)
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionResult(context, repository, notificationsAllowed, pendingSystemAction, it)
    }
    // Restarts when the lifecycle owner or context changes. The effect scope is passed so
    // lifecycleEffect can supply the onDispose result the effect must return.
    DisposableEffect(lifecycleOwner, context) {
        lifecycleEffect(lifecycleOwner, context, repository, notificationsAllowed, backgroundUnrestricted, this)
    }
    // Runs again each time the linked flag flips, whether linking or unlinking.
    LaunchedEffect(state.linked) {
        linkedSync(state, context, repository, notificationLauncher, pendingSystemAction, notificationsAllowed)
    }
    // Restarts when either the linked flag or the background setting changes.
    LaunchedEffect(state.linked, state.backgroundEnabled) {
        backgroundSync(state, context, repository)
    }
    // The file is created with a generic binary MIME type. A null target means the user cancelled.
    val savePicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { target ->
        documentCreated(repository, approvalResponse, context, target)
    }

    val openScanner = {
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("扫描电脑 Astra Remote 配对二维码")
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }
    // Rebuilt on each recomposition, so a send always targets the draft key of the thread now
    // shown.
    val onSend = { sendDraft(draftKey, repository, drafts, state, desktopName, showConfirmDisconnect) }

    val showConversation = screen == "chat" && state.linked
    val motionEnabled = appMotionEnabled()

    // 每次重组后把远程状态里的下载进度、错误和控制提示同步到本地 state。
    val artifactDownloadState = remember { mutableStateOf<ArtifactDownloadProgress?>(null) }
    val visibleErrorState = remember { mutableStateOf("") }
    val controlHintState = remember { mutableStateOf("") }
    // Only non-null and non-blank values are copied, so when the remote state clears a download,
    // error or hint, the last value stays here and is still shown.
    SideEffect {
        state.artifactDownload?.let { artifactDownloadState.value = it }
        state.visibleError?.let { visibleErrorState.value = it }
        state.controlHint.takeIf { it.isNotBlank() }?.let { controlHintState.value = it }
    }

    ModalNavigationDrawer(
        drawerContent = {
            RemoteDrawer(
                state = state,
                scope = coroutines,
                drawerState = drawer,
                repository = repository,
                desktopName = currentDesktopName,
                desktopAlias = desktopName,
                showConfirmDisconnect = showConfirmDisconnect,
                inputText = input,
                showConnectionDetails = showConnectionDetails,
            )
        },
        drawerState = drawer,
        gesturesEnabled = state.linked && screen == "chat",
    ) {
        RemoteContent(
            screen = screen, setScreen = { screen = it }, managerState = managerState, manager = manager,
            repository = repository, showHostSheet = hostSheet, scope = coroutines, drawer = drawer, state = state,
            desktopName = desktopName, confirmDisconnect = showConfirmDisconnect,
            showTrustedChip = showConversation, inputText = text, selectedImages = images,
            imageLoading = imageLoading, drafts = drafts, draftKey = draftKey,
            imagePicker = imagePicker, onSend = onSend, imagePickerTarget = imagePickerTarget,
            showModelPicker = showModelPicker,
            artifactDownload = artifactDownloadState.value,
            motionEnabled = motionEnabled,
            visibleError = visibleErrorState.value,
            accountManager = accountManager, cloudAccountState = cloudAccountState, context = context,
            notificationLauncher = notificationLauncher, onScan = openScanner, picker = picker,
            notificationsAllowed = notificationsAllowed.value, backgroundUnrestricted = backgroundUnrestricted.value,
            pendingSystemAction = pendingSystemAction, showResetHost = showReset, deviceError = downloadError,
            downloadedJson = downloadedJson, controlHint = controlHintState.value,
            showApprovals = showApprovals, approvalResponse = approvalResponse,
        )
    }
    if (showConnectionDetails.value) {
        HostConnectionDetailsSheet(
            currentDesktopName,
            state,
            repository::reconnect,
            { showConnectionDetails.value = false },
        )
    }
    if (hostSheet.value) {
        HostManagementSheet(
            hosts = managerState.hosts,
            activeHostId = managerState.activeHostId,
            onDismiss = { hostSheet.value = false },
            onSelect = { id -> runCatching { manager.selectHost(id); hostSheet.value = false }.onFailure { hostError.value = it.message ?: "无法切换主机" } },
            onAdd = { runCatching { manager.addHost(); hostSheet.value = false }.onFailure { hostError.value = it.message ?: "无法新增主机" } },
            onRename = { id, name -> runCatching { manager.renameHost(id, name) }.onFailure { hostError.value = it.message ?: "无法修改主机名称" } },
            onHostEnabledChange = { id, enabled -> runCatching { manager.setHostEnabled(id, enabled) }.onFailure { hostError.value = it.message ?: "无法调整连接" } },
            onHostGroupChange = { id -> onHostGroup(coroutines, manager, hostError, hostDialogError, id) },
        )
    }
    // Dismissing clears both the error and the dialog-specific error, so neither carries into the
    // next failure.
    hostError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { hostError.value = null; hostDialogError.value = null },
            confirmButton = {
                HostErrorConfirm(hostError, hostDialogError)
            },
            dismissButton = {
                HostErrorDismiss(hostDialogError, coroutines, manager, repository, hostError)
            },
            title = {
                HostErrorTitle()
            },
            text = {
                HostErrorText(message)
            },
        )
    }
    if (showModelPicker.value) {
        // Failures from choosing a model or effort are reported through the repository, not
        // thrown. The picker stays open.
        ModelReasoningPicker(
            state.models,
            state.selectedModel,
            state.selectedEffort,
            state.desktopModel,
            state.desktopEffort,
            { model -> runCatching { repository.selectModel(model) }.onFailure { repository.reportError(it.message ?: "模型暂不可用") } },
            { effort -> runCatching { repository.selectEffort(effort) }.onFailure { repository.reportError(it.message ?: "推理强度暂不可用") } },
            { showModelPicker.value = false },
            { repository.requestModelsRefresh() },
            state.modelsLoading,
            state.fastMode.enabled == true,
            state.canToggleFastMode && !state.commandBusy,
            state.pendingFastModeUpdate != null,
            FastMode.unavailableHint(state),
            repository::setFastMode,
            "${state.threadId}|${state.historyGeneration}|${state.sharedConnectionEpoch}",
        )
    }
    if (showApprovals.value) {
        ApprovalDialog(
            approvals = state.approvals,
            respondingIds = state.respondingApprovalIds,
            canCreate = state.canCreateThread,
            busy = state.commandBusy,
            onDismiss = { showApprovals.value = false },
            onRespond = { approval, result -> repository.runCommand { approvalCommand(repository, approval, result) } },
        )
    }
    approvalResponse.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { approvalResponse.value = null },
            confirmButton = {
                PairConfirm(context, pending, repository, approvalResponse)
            },
            dismissButton = {
                PairDismiss(savePicker, pending)
            },
            title = {
                PairTitle()
            },
            text = {
                PairText(pending)
            },
        )
    }
    if (showConfirmDisconnect.value) {
        AlertDialog(
            onDismissRequest = { showConfirmDisconnect.value = false },
            confirmButton = {
                DisconnectConfirm(state, draftKey, repository, drafts, showConfirmDisconnect, desktopName)
            },
            dismissButton = {
                DisconnectDismiss(showConfirmDisconnect)
            },
            title = {
                DisconnectTitle()
            },
            text = {
                DisconnectText(state, desktopName)
            },
        )
    }
    if (showReset.value) {
        ConfirmDialog(
            "重置本机设备",
            "清除本机设备身份与配对密钥。请先解除配对，或随后在电脑端撤销旧设备。",
            onDismiss = { showReset.value = false },
            onConfirm = { onReset(repository, showReset) },
        )
    }
    downloadError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { downloadError.value = null },
            confirmButton = {
                ErrorConfirm(downloadError)
            },
            dismissButton = null,
            title = {
                ErrorTitle()
            },
            text = {
                ErrorText(message)
            },
        )
    }
    // The JSON and file dialogs have separate states. If both are set, both dialogs are composed.
    downloadedJson.value?.let { json ->
        AlertDialog(
            onDismissRequest = { downloadedJson.value = null },
            confirmButton = {
                JsonConfirm(repository, json, downloadedJson, downloadedFile)
            },
            dismissButton = {
                JsonDismiss(downloadedJson)
            },
            title = {
                JsonTitle(json)
            },
            text = {
                JsonText(json)
            },
        )
    }
    downloadedFile.value?.let { file ->
        AlertDialog(
            onDismissRequest = { downloadedFile.value = null },
            confirmButton = {
                FileConfirm(context, file, repository, downloadedFile)
            },
            dismissButton = {
                FileDismiss(downloadedFile)
            },
            title = {
                FileTitle()
            },
            text = {
                FileText()
            },
        )
    }
}
