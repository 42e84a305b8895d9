/*
 * Hosts the phone UI in one Compose activity. MainActivity turns notification intents into a host
 * selection plus an opened thread, and bumps notificationNavigation so the UI reacts. While
 * visible, it marks the host manager on screen and stops the background sync service. HostApp
 * shows cloud sign-in until the account is authenticated, then renders RemoteApp for the active
 * host, keyed by host id, with drafts kept per host outside that key. RemoteApp owns the dialog
 * flags and activity-result launchers and passes them to the drawer and content. The helpers below
 * carry out QR decoding, image picks, permission answers, file saving and draft sending.
 */
package cn.pridevik.astraremote

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.material3.Scaffold
import androidx.compose.material3.OutlinedTextField
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material3.DrawerState
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Lifecycle
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.content.FileProvider
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material3.Shapes
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Each lifecycle hook forwards to the object returned by hostManager(this). The activity keeps no
 * host state of its own beyond the navigation counter.
 */
class MainActivity : ComponentActivity() {
  /**
   * Counts notification openings. Its value means nothing; only each increment matters, because it
   * reaches RemoteApp and reruns the LaunchedEffect keyed on it. Only openNotification writes it.
   */
  var notificationNavigation by mutableIntStateOf(0)
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // A recreated activity keeps its intent, whose notification was already opened.
    if (savedInstanceState == null) openNotification(intent)
    // The counter is read inside setContent, and it is snapshot state, so each increment
    // recomposes HostApp with the new value.
    setContent { AstraTheme { HostApp(hostManager(this), notificationNavigation) } }
  }
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return this newer intent instead of the one that first started the
    // activity.
    setIntent(intent)
    openNotification(intent)
  }
  /**
   * Opens the host and thread a notification points at. Host checks and selection come first, and
   * any failure returns before the thread is opened.
   */
  private fun openNotification(intent: Intent?) {
    // Blank extras count as missing.
    val threadId = intent?.getStringExtra("remote_thread_id")?.takeIf(String::isNotBlank)
    // Without a host id, a thread id alone falls back to LEGACY_HOST_ID. For example, thread t1
    // with no host opens t1 under LEGACY_HOST_ID, while an intent with neither extra does nothing.
    val hostId = intent?.getStringExtra("remote_host_id")?.takeIf(String::isNotBlank)
      ?: threadId?.let { LEGACY_HOST_ID }
    if (hostId != null) {
      // A host id with no repository drops the whole intent, thread included.
      if (hostManager(this).activeRepository(hostId) == null) return
      val host = hostManager(this).state.value
        .hosts.firstOrNull { it.id == hostId }
      // A host that is being removed is not switched to. A host missing from the list passes this
      // check, so selection is still tried.
      if (host?.removing == true) return
      // selectHost may throw. Its message goes to the active repository's error report, with a
      // fallback text when the exception has none.
      val selected = runCatching { hostManager(this).selectHost(hostId) }
      selected.exceptionOrNull()?.let { hostManager(this).active().reportError(it.message ?: "无法打开主机") }
      if (selected.isFailure) return
    }
    if (threadId != null) {
      repository(this).openNotificationThread(threadId)
      // Bumped only when a thread was opened, so a notification naming only a host switches host
      // without driving chat navigation.
      notificationNavigation++
    }
  }
  override fun onStart() {
    super.onStart()
    // While visible, the manager is marked on screen and the background sync service is stopped.
    // onStop does the reverse in reverse order: it requests the service first, then marks the
    // manager off screen.
    hostManager(this).setOnScreen(true)
    stopBackgroundSyncService(this)
  }
  override fun onStop() {
    requestBackgroundSyncService(this)
    hostManager(this).setOnScreen(false)
    super.onStop()
  }
}

// RemoteApp wires up the remote state, the drawer, the host, model, approval
// and dialog flows, and the launchers for camera, gallery, images,
// permissions and file creation.
@Composable
private fun RemoteApp(
    repository: RemoteRepository,
    manager: HostManager,
    managerState: HostManagerState,
    drafts: MutableState<ComposerDrafts>,
    notificationNavigation: Int = 0,
) {
    // Kept as the State holder, not only its value. The setup helpers below get this holder and
    // can read the latest state after suspending, rather than the value at launch.
    val stateHolder = repository.state.collectAsState()
    val state by stateHolder
    val accountContext = LocalContext.current
    // accountManager and its collected state are passed on to RemoteContent.
    val accountManager = cloudAccount(accountContext)
    val cloudAccountState by accountManager.state.collectAsState()
    // activeHost is null when the active id is not among the listed hosts. The shown name then
    // falls back to the name the repository reports.
    val activeHost = managerState.hosts.firstOrNull { it.id == managerState.activeHostId }
    val currentDesktopName = activeHost?.name ?: state.desktopName
    val context = LocalContext.current
    val coroutines = rememberCoroutineScope()
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Keyed on the drawer's settled value, so the effect reruns on every open and every close.
    // drawerSync acts only on Open, so the thread catalog is requested each time the drawer opens.
    LaunchedEffect(repository, drawer.currentValue) {
        drawerSync(drawer, repository)
    }
    // rememberSaveable keeps the screen across activity recreation. The screens this function
    // switches between are chat, settings and cloud.
    val screenState = rememberSaveable { mutableStateOf("chat") }
    var screen by screenState
    // Back is taken over only off the chat screen: cloud returns to settings, and settings returns
    // to chat. On chat, the system default back handling runs.
    BackHandler(screen == "settings" || screen == "cloud") {
        screen = if (screen == "cloud") "settings" else "chat"
    }
    val keyboard = LocalFocusManager.current
    // Reruns on each screen change and on first composition, dropping keyboard focus so a field on
    // the old screen no longer holds it.
    LaunchedEffect(screen) {
        focusReset(keyboard, screen)
    }
    // Reruns each time MainActivity bumps the counter after opening a notification's thread.
    LaunchedEffect(notificationNavigation) {
        openChatFromNotification(notificationNavigation, drawer, screenState)
    }
    // A conversation's draft is keyed by its thread id. Before a thread exists, the key comes from
    // localDraftKey(historyGeneration), so each new-conversation generation gets its own draft.
    val draftKey = state.threadId ?: localDraftKey(state.historyGeneration)
    val text = drafts.value.text(draftKey)
    val images = drafts.value.images(draftKey)
    // Holds the draft key the image picker was opened for. imagesPicked reads it when results
    // arrive, which may be after the screen has moved on.
    val imagePickerTarget = remember { mutableStateOf("") }
    // Draft keys with image loads in flight.
    val pendingImages = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Only loads headed for the draft on screen count. Each pending key is mapped through
    // drafts.imageDestination and compared with draftKey.
    val imageLoading = pendingImages.value.any { drafts.value.imageDestination(it) == draftKey }
    val input = remember { mutableStateOf("") }
    val projectPath = remember { mutableStateOf("") }
    val projectDialog = remember { mutableStateOf(false) }
    val showModelPicker = remember { mutableStateOf(false) }
    val hostSheet = remember { mutableStateOf(false) }
    val showConnectionDetails = remember { mutableStateOf(false) }
    // hostError drives the host error dialog below. It and hostDialogError are cleared together
    // when that dialog closes.
    val hostError = remember { mutableStateOf<String?>(null) }
    val hostDialogError = remember { mutableStateOf<String?>(null) }
    val showApprovals = remember { mutableStateOf(false) }
    // A downloaded file with its MIME type. While this is set, the file dialog shows, and
    // ArtifactConfirm uses the type when opening the file.
    val artifact = remember { mutableStateOf<Pair<File, String>?>(null) }
    // Update flow: release holds the offered release JSON, downloadedFile the finished download,
    // and updateMessage a notice. Each non-null value shows its own dialog below.
    val release = remember { mutableStateOf<JSONObject?>(null) }
    val downloadedFile = remember { mutableStateOf<File?>(null) }
    val updateMessage = remember { mutableStateOf<String?>(null) }
    val showReset = remember { mutableStateOf(false) }
    val showConfirmDisconnect = remember { mutableStateOf(false) }
    val desktopName = remember { mutableStateOf("") }
    // Read once here. It is refreshed on every resume by lifecycleEffect and after each permission
    // answer.
    val notificationsAllowed = remember {
        mutableStateOf(RemoteNotifications.canPost(context))
    }
    val backgroundUnrestricted = remember { mutableStateOf(isBackgroundUnrestricted(context)) }
    // True while enabling background sync waits on the notification permission answer.
    // permissionResult runs the enable when permission is granted and clears the flag either way.
    val pendingSystemAction = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A cancelled scan has null contents and does nothing. Otherwise the scanned text is paired
    // through runAction.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { contents ->
            repository.runAction { pairCameraCode(repository, contents) }
        }
    }
    // Picks a single image to pair from. A null uri means the person backed out.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) repository.runAction { pairGalleryImage(repository, context, uri) }
    }
    // At most 4 images per pick. An empty result list, as on cancel, is dropped in imagesPicked.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(4),
    ) { uris ->
        imagesPicked(coroutines, imagePickerTarget, pendingImages, context, repository, drafts, uris)
    }
    // The callback gets the grant result, but permissionResult still re-reads canPost for the
    // shown flag.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionResult(context, repository, notificationsAllowed, pendingSystemAction, it)
    }
    // Keyed on owner and context. When either changes, the old observer's disposable runs before a
    // new observer is added, so only one resume observer is live.
    DisposableEffect(lifecycleOwner, context) {
        lifecycleEffect(lifecycleOwner, context, repository, notificationsAllowed, backgroundUnrestricted, this)
    }
    // Reruns whenever state.linked flips. It gets the launcher, the pending flag and the state
    // holder it works with.
    LaunchedEffect(state.linked) {
        notificationPermissionSetup(repository, context, notificationLauncher, stateHolder, pendingSystemAction, notificationsAllowed)
    }
    // Reruns when linking or the background setting changes, reading the current state through the
    // holder.
    LaunchedEffect(state.linked, state.backgroundEnabled) {
        backgroundSyncSetup(context, stateHolder, repository)
    }
    // Creates the target document for saving a download. The callback receives null when nothing
    // was created.
    val savePicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { target ->
        documentCreated(coroutines, repository, artifact, context, target)
    }

    // The scanner is limited to QR codes, plays no beep and may rotate freely.
    val openScanner = {
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("扫描电脑 Astra Remote 配对二维码")
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }
    // Built on each recomposition, so it captures the draftKey and state of that recomposition.
    val onSend = { sendDraft(draftKey, repository, drafts, state) }

    // Also passed to the content as showTrustedChip.
    val showConversation = screen == "chat" && state.linked
    val motionEnabled = appMotionEnabled()

    // 每次重组后把远程状态里的下载进度、错误和控制提示同步到本地 state。
    val artifactDownloadState = remember { mutableStateOf<ArtifactDownloadProgress?>(null) }
    val visibleErrorState = remember { mutableStateOf("") }
    val controlHintState = remember { mutableStateOf("") }
    // Only non-null or non-blank values are copied, so when the remote state clears one, the local
    // copy keeps its last value. SideEffect writes land after composition, so RemoteContent sees
    // them on the next recomposition.
    SideEffect {
        state.artifactDownload?.let { artifactDownloadState.value = it }
        state.visibleError?.let { visibleErrorState.value = it }
        state.controlHint.takeIf { it.isNotBlank() }?.let { controlHintState.value = it }
    }

    // Drawer gestures work only on the linked chat screen. Elsewhere the drawer moves only through
    // drawerState.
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
                projectPath = projectPath, projectDialog = projectDialog,
            )
        },
        drawerState = drawer,
        gesturesEnabled = state.linked && screen == "chat",
    ) {
        // Most flags are passed as MutableState so the content can open the dialogs declared
        // below.
        RemoteContent(
            screen = screenState, managerState = managerState, manager = manager,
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
            pendingSystemAction = pendingSystemAction, showReset = showReset, updateMessage = updateMessage,
            release = release, controlHint = controlHintState.value,
            showApprovals = showApprovals, artifact = artifact,
            projectPath = projectPath, projectDialog = projectDialog,
        )
    }
    // Starting creates a thread in the chosen folder and returns to the chat screen.
    if (projectDialog.value) {
        ProjectDialog(state, projectPath, projectDialog) { path -> repository.createNewThread(path); screen = "chat" }
    }
    if (showConnectionDetails.value) {
        // Reconnect in the details sheet calls repository.reconnect directly.
        HostConnectionDetailsSheet(
            currentDesktopName,
            state,
            repository::reconnect,
            { showConnectionDetails.value = false },
        )
    }
    if (hostSheet.value) {
        // Each action runs under runCatching, and a failure lands in hostError, which opens the
        // dialog below. Select and add close the sheet only on success, since the close follows
        // the call in the same block. Rename, toggle and remove leave the sheet open.
        HostManagementSheet(
            hosts = managerState.hosts,
            activeHostId = managerState.activeHostId,
            onDismiss = { hostSheet.value = false },
            onSelect = { id -> runCatching { manager.selectHost(id); hostSheet.value = false }.onFailure { hostError.value = it.message ?: "无法切换主机" } },
            onAdd = { runCatching { manager.addHost(); hostSheet.value = false }.onFailure { hostError.value = it.message ?: "无法新增主机" } },
            onRename = { id, name -> runCatching { manager.renameHost(id, name) }.onFailure { hostError.value = it.message ?: "无法修改主机名称" } },
            onEnabled = { id, enabled -> runCatching { manager.setHostEnabled(id, enabled) }.onFailure { hostError.value = it.message ?: "无法调整连接" } },
            onRemove = { id -> runCatching { manager.removeHost(id) }.onFailure { hostError.value = it.message ?: "无法移除主机" } },
        )
    }
    // Shown whenever hostError is set; it has no dismiss button.
    hostError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { hostError.value = null; hostDialogError.value = null },
            confirmButton = {
                HostErrorConfirm(hostError, hostDialogError)
            },
            dismissButton = null,
            title = {
                HostErrorTitle()
            },
            text = {
                HostErrorText(message)
            },
        )
    }
    if (showModelPicker.value) {
        // Model and effort failures are reported through the repository. Fast mode can be toggled
        // only when the state allows it and no command is running. The last argument joins thread,
        // history generation and connection epoch, for example t1|2|5, or null|2|5 before a thread
        // exists.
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
            repository::requestFastMode,
            "${state.threadId}|${state.historyGeneration}|${state.sharedConnectionEpoch}",
        )
    }
    if (showApprovals.value) {
        // ApprovalDialog closes itself through onRespond when no approvals remain. Decisions run
        // as repository commands.
        ApprovalDialog(
            approvals = state.approvals,
            submitting = state.respondingApprovalIds,
            waitingResolution = state.commandBusy,
            needsCodexLogin = !state.canCreateThread,
            onRespond = { showApprovals.value = false },
            onDecision = { approval, result -> repository.runCommand { repository.answerApproval(approval, result) } },
        )
    }
    // Confirm opens the file with another app. The dismiss slot holds Save, which launches the
    // create-document picker. Dismissing the dialog only clears artifact.
    artifact.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { artifact.value = null },
            confirmButton = {
                ArtifactConfirm(context, pending, repository, artifact)
            },
            dismissButton = {
                ArtifactDismiss(savePicker, pending)
            },
            title = {
                ArtifactTitle()
            },
            text = {
                ArtifactText(pending)
            },
        )
    }
    if (showConfirmDisconnect.value) {
        // Confirming closes this dialog and starts revoke. Cancel and outside taps only close it.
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
        // Confirming clears the local device through resetLocal and closes the dialog.
        ConfirmDialog(
            "重置本机设备",
            "清除本机设备身份与配对密钥。请先解除配对，或随后在电脑端撤销旧设备。",
            onDismiss = { showReset.value = false },
            onConfirm = { repository.resetLocal(); showReset.value = false },
        )
    }
    // Shown while updateMessage is set; confirming clears it.
    updateMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { updateMessage.value = null },
            confirmButton = {
                ErrorConfirm(updateMessage)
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
    // The release and downloaded-update dialogs have separate states. If both are set, both dialogs are composed.
    release.value?.let { json ->
        AlertDialog(
            onDismissRequest = { release.value = null },
            confirmButton = {
                ReleaseConfirm(repository, json, release, downloadedFile)
            },
            dismissButton = {
                ReleaseDismiss(release)
            },
            title = {
                ReleaseTitle(json)
            },
            text = {
                ReleaseText(json)
            },
        )
    }
    // Shown once a release download has finished. Both buttons get the state so they can close the
    // dialog.
    downloadedFile.value?.let { file ->
        AlertDialog(
            onDismissRequest = { downloadedFile.value = null },
            confirmButton = {
                InstallDownloadedButton(context, file, repository, downloadedFile)
            },
            dismissButton = {
                ClearDownloadedButton(downloadedFile)
            },
            title = {
                DownloadedTitle()
            },
            text = {
                DownloadedText()
            },
        )
    }
}

/**
 * Returns false when the power service is unavailable or the app is still under battery
 * optimization.
 */
fun isBackgroundUnrestricted(context: Context): Boolean {
    val powerManager = context.getSystemService(PowerManager::class.java)
    return powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
}

fun backgroundSettingsIntent(context: Context): Intent {
    // If the app is already exempt, this opens the system's battery optimization list instead of
    // asking again.
    return if (isBackgroundUnrestricted(context)) {
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    } else {
        // The per-app request action needs the target as a "package:<name>" URI, e.g.
        // "package:cn.pridevik.astraremote".
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    }
}

/**
 * A stateless settings page: it reads the given state and flags and reports every tap through the
 * callbacks, so the caller owns all changes.
 */
@Suppress("LongMethod")
@Composable
fun SettingsScreen(
    state: RemoteState,
    notificationsEnabled: Boolean,
    backgroundUnrestricted: Boolean,
    onBackgroundSettings: () -> Unit,
    onNotificationSettings: () -> Unit,
    onToggleBackground: (Boolean) -> Unit,
    onManageHosts: () -> Unit,
    onReset: () -> Unit,
    onUpdate: () -> Unit,
    cloudAccountState: CloudAccountState = CloudAccountState(),
    onCloudAccount: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionLabel(text = "云账户")
        // Signed out shows a login prompt. The email line is left out when there is no user or no
        // email, because supportingContent is then null.
        ListItem(
            headlineContent = {
                val user = cloudAccountState.user
                Text(if (user == null) "登录以存储云凭据" else "已登录：${user.displayName}")
            },
            supportingContent = cloudAccountState.user?.email?.let { email -> { Text(email) } },
            leadingContent = { Icon(Icons.Outlined.Cloud, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { Text("管理") },
            modifier = Modifier
                .testTag("settings-cloud-account")
                .clickable(onClick = onCloudAccount)
        )

        Spacer(Modifier.height(16.dp))
        SectionLabel(text = "连接")
        SettingText(title = "服务器", value = "server.example", icon = Icons.Outlined.Cloud)
        ListItem(
            headlineContent = { Text("服务器地址") },
            leadingContent = { Icon(Icons.Outlined.Cloud, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { Text("管理") },
            modifier = Modifier.clickable(onClick = onManageHosts)
        )
        // A null or blank device id shows the registering text.
        SettingText(
            title = "本机设备",
            value = state.deviceId.takeUnless(String?::isNullOrBlank) ?: "正在注册",
            icon = Icons.Outlined.PhoneAndroid
        )

        Spacer(Modifier.height(16.dp))
        SectionLabel(text = "通知")
        // The switch shows state.backgroundEnabled and only reports flips through
        // onToggleBackground. It moves only once the caller changes the state.
        ListItem(
            headlineContent = { Text("常驻后台连接") },
            leadingContent = { Icon(Icons.Outlined.Sync, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = {
                Switch(state.backgroundEnabled, onToggleBackground)
            }
        )
        // The permission label reflects notificationsEnabled as passed in, which RemoteApp
        // refreshes on resume.
        ListItem(
            headlineContent = { Text("通知权限：${if (notificationsEnabled) "已开启" else "未开启"}") },
            leadingContent = { Icon(Icons.Outlined.Notifications, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { Text("管理") },
            modifier = Modifier.clickable(onClick = onNotificationSettings)
        )
        ListItem(
            headlineContent = { Text("后台运行") },
            supportingContent = {
                Text(
                    if (backgroundUnrestricted) {
                        "已允许"
                    } else {
                        "系统可能限制，解除限制后，后台远程连接会更稳定"
                    }
                )
            },
            leadingContent = { Icon(Icons.Outlined.BatteryChargingFull, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { Text("管理") },
            modifier = Modifier.clickable(onClick = onBackgroundSettings)
        )

        Spacer(Modifier.height(16.dp))
        SectionLabel(text = "应用")
        SettingText(title = "版本", value = "0.1.36", icon = Icons.Outlined.AutoAwesome)
        ListItem(
            headlineContent = { Text("检查更新") },
            leadingContent = { Icon(Icons.Outlined.AutoAwesome, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { Text("检查") },
            modifier = Modifier.clickable { onUpdate() }
        )

        Spacer(Modifier.height(20.dp))
        // Reset is blocked while the repository is busy or a command is running.
        TextButton(
            onClick = onReset,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && !state.commandBusy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            Text("重置配对并重新接入")
        }
    }
}

/**
 * A small label in the secondary color that opens each settings group.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.secondary
    )
}

@Composable
fun AstraTheme(content: @Composable () -> Unit) {
    // Follows the system dark setting. Only the listed roles are replaced; the rest keep the
    // Material 3 defaults.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = Color.White,
            onPrimary = Color.Black,
            surface = Color(0xFF171717),
            background = Color(0xFF171717),
            surfaceContainer = Color(0xFF252525),
            surfaceVariant = Color(0xFF303030),
            secondary = Color(0xFFBBBBBB),
        )
    } else {
        lightColorScheme(
            primary = Color(0xFF111111),
            onPrimary = Color.White,
            surface = Color.White,
            background = Color.White,
            surfaceContainer = Color(0xFFF7F7F7),
            surfaceVariant = Color(0xFFF0F0F0),
            secondary = Color(0xFF696969),
        )
    }

    MaterialTheme(
        colorScheme = colors,
        typography = Typography(),
        content = content,
    )
}

/**
 * The top of the composed tree. drafts is a plain remember map from host id to that host's draft
 * state, so it lives as long as this composition but not across activity recreation.
 */
@Composable
private fun HostApp(hostManager: HostManager, notificationNavigation: Int) {
    val context = LocalContext.current
    val cloudManager = cloudAccount(context)
    val cloudState by cloudManager.state.collectAsState()
    val state by hostManager.state.collectAsState()
    val drafts = remember { mutableMapOf<String, MutableState<ComposerDrafts>>() }

    // Nothing else renders until the cloud account is authenticated.
    if (!cloudState.authenticated) {
        CloudAccountScreen(cloudManager, cloudState)
        return
    }

    // With no repository for the active id, nothing is drawn.
    val host = hostManager.activeRepository(state.activeHostId)
    if (host == null) {
        return
    }

    // Drop the drafts of hosts that are no longer listed.
    LaunchedEffect(state.hosts.map { it.id }) {
        // The effect is keyed on the id list, so renaming a host does not rerun it.
        val activeIds = state.hosts.map { it.id }.toSet()
        drafts.keys.retainAll(activeIds)
    }

    // key discards RemoteApp's remembered state, such as open dialogs and picker targets, whenever
    // the active host changes. Drafts survive because their map sits outside the key.
    key(state.activeHostId) {
        // getOrPut gives a newly seen host an empty ComposerDrafts.
        val draft = drafts.getOrPut(state.activeHostId) { mutableStateOf(ComposerDrafts()) }
        RemoteApp(
            host,
            hostManager,
            state,
            draft,
            notificationNavigation,
        )
    }
}

@Composable
internal fun BrandMark(size: Int = 58) {
    // An unspecified tint keeps the drawable's own colors.
    Icon(
        painter = painterResource(R.drawable.ic_astra),
        contentDescription = null,
        modifier = Modifier.size(size.dp),
        tint = Color.Unspecified
    )
}

internal val userImageBlueBorder = Color(0xFF75ACF3)

/**
 * Shows the row of images attached to the composer, plus a full-size preview of the tapped one.
 * forceVisible keeps the row shown even with no images.
 */
@Composable
internal fun ComposerImages(
    images: List<ComposerImage>,
    forceVisible: Boolean,
    onRemove: (String) -> Unit
) {
    var previewImageId by remember { mutableStateOf<String?>(null) }
    // Becomes null once the previewed image leaves the list; the effect below then resets the id
    // as well.
    val previewImage = images.firstOrNull { it.id == previewImageId }
    // Close the preview once its image is no longer in the list.
    LaunchedEffect(images.map { it.id }) {
        val ids = images.mapTo(mutableSetOf()) { it.id }
        if (previewImageId != null && previewImageId !in ids) {
            previewImageId = null
        }
    }
    val motionEnabled = appMotionEnabled()
    val visibleImageIds = images.map { it.id }.toSet()
    // Item lambdas in the LazyRow read this updated holder, so an image's appearing flag follows
    // the current list.
    val visibleImageIdsState = rememberUpdatedState(visibleImageIds)
    AnimatedVisibility(
        visible = images.isNotEmpty() || forceVisible,
        enter = fadeIn(AppMotion.tween()) + expandVertically(AppMotion.tween()),
        exit = fadeOut(AppMotion.tween(AppMotion.Quick)) + shrinkVertically(AppMotion.tween())
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keyed by image id, so each item keeps its own scale animation when other images
                // are added or removed.
                items(images, key = { it.id }) { image ->
                    val ready = image.dataUrl.isNotEmpty()
                    val visible = image.id in visibleImageIdsState.value
                    val scale = composerImageScale(
                        appearing = visible,
                        ready = ready,
                        motionEnabled = motionEnabled
                    )
                    Box(
                        Modifier
                            .size(50.dp)
                            .graphicsLayer {
                                // Scaling in graphicsLayer changes only drawing, so neighboring
                                // thumbnails do not shift while it animates.
                                scaleX = scale
                                scaleY = scale
                            }
                            .composerImageTapTarget(
                                enabled = ready,
                                onTap = { previewImageId = image.id }
                            )
                    ) {
                        ComposerImageThumbnail(image = image)
                        // The remove control sits in a 22dp box at the top-end corner of the 50dp
                        // thumbnail.
                        Box(Modifier.align(Alignment.TopEnd).size(22.dp)) { removeImageButton(onRemove, image) }
                    }
                }
            }
            // A fixed badge that never takes clicks, so its look comes from the disabled color
            // slots.
            Button(
                onClick = {},
                enabled = false,
                interactionSource = remember { MutableInteractionSource() },
                shape = CircleShape,
                border = remember { BorderStroke(1.dp, userImageBlueBorder.copy(alpha = .16f)) },
                colors = ButtonDefaults.outlinedButtonColors(
                    disabledContainerColor = userImageBlueBorder.copy(alpha = .12f),
                    disabledContentColor = userImageBlueBorder
                ),
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier.size(26.dp)
            ) {
                Text("图", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // The preview is drawn outside the animated row, and closing it clears the id.
    previewImage?.let { image ->
        ComposerImagePreview(image = image, onClose = { previewImageId = null })
    }
}

internal fun Modifier.composerImageTapTarget(
    enabled: Boolean,
    onTap: () -> Unit
): Modifier {
    // Clips to the thumbnail's rounded shape and reports a tap when a press is released.
    return clip(RoundedCornerShape(10.dp))
        .pointerInput(enabled) {
            // pointerInput is keyed on enabled, so the handler restarts when readiness changes.
            // While disabled it returns at once and handles nothing.
            if (!enabled) return@pointerInput
            awaitEachGesture {
                val down = awaitFirstDown(pass = PointerEventPass.Main)
                // Null means the gesture was cancelled, for example by the pointer leaving or
                // another handler consuming it, and then no tap is sent.
                waitForUpOrCancellation(pass = PointerEventPass.Main) ?: return@awaitEachGesture
                onTap()
                // The down change is consumed only after the tap has been reported.
                down.consume()
            }
        }
}

@Composable
internal fun ComposerImageThumbnail(image: ComposerImage) {
    // Decoded once per image id, so new previewBytes under the same id keep the first result.
    // Bytes that fail to decode give a blank 1×1 bitmap, so the thumbnail still lays out.
    val bitmap = remember(image.id) {
        BitmapFactory.decodeByteArray(image.previewBytes, 0, image.previewBytes.size)?.asImageBitmap() ?: ImageBitmap(1, 1)
    }
    val shape = RoundedCornerShape(10.dp)
    val borderColor = MaterialTheme.colorScheme.onSurface
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .drawBehind {
                // The 1dp border is inset by half its width so the whole stroke stays inside the
                // box. In a 50dp box it spans 0.5dp to 49.5dp.
                val radius = 10.dp.toPx()
                val strokeWidth = 1.dp.toPx()
                drawRoundRect(
                    color = borderColor.copy(alpha = .16f),
                    topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                    size = Size(size.width - strokeWidth, size.height - strokeWidth),
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(width = strokeWidth)
                )
            }
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = "已选图片",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // While the image is still loading, a translucent veil and a spinner cover it.
        if (image.dataUrl.isEmpty()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = .42f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/**
 * The pairing page. Both buttons report through callbacks, and the status row shows
 * state.statusText.
 */
@Composable
internal fun PairingScreen(
    state: RemoteState,
    onConnect: () -> Unit,
    onAction: () -> Unit,
) {
    val motionEnabled = appMotionEnabled()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(34.dp))
        BrandMark(64)
        Spacer(Modifier.height(28.dp))
        Text(
            text = "连接电脑",
            fontSize = 28.sp,
            lineHeight = 36.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(34.dp))
        // Both actions are only available once registered and while nothing else is running.
        Button(
            onClick = onConnect,
            enabled = state.registered && !state.pairing && !state.busy,
            shape = RoundedCornerShape(28.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
        ) {
            Icon(Icons.Default.BatteryChargingFull, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(
                text = "连接",
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.SemiBold,
            )
        }
        OutlinedButton(
            onClick = onAction,
            enabled = state.registered && !state.pairing && !state.busy,
            shape = RoundedCornerShape(28.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .height(54.dp),
        ) {
            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(
                text = "配置连接",
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The waiting banner appears while pairing is in progress.
        AnimatedVisibility(
            visible = state.pairing,
            enter = fadeIn(animationSpec = AppMotion.tween()) +
                expandVertically(animationSpec = AppMotion.tween()),
            exit = fadeOut(animationSpec = AppMotion.tween(AppMotion.Quick)) +
                shrinkVertically(animationSpec = AppMotion.tween()),
        ) {
            Row(
                modifier = Modifier
                    .padding(top = 14.dp)
                    .clip(AppShapes.medium)
                    .background(Brush.horizontalGradient(listOf(RemoteOnSurface, RemoteOnSurfaceVariant)))
                    .fillMaxWidth()
                    .height(52.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The spinner also checks state.pairing, so it is gone while the banner animates
                // out. With motion off, only the text shows.
                if (motionEnabled && state.pairing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.background,
                        strokeWidth = 2.dp,
                    )
                }
                // The leading spaces separate the text from the spinner.
                Text(
                    text = "  等待电脑确认",
                    color = MaterialTheme.colorScheme.background,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(26.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows a check mark when connected and a syncing cloud otherwise.
            Icon(
                imageVector = if (state.connected) Icons.Outlined.CheckCircle else Icons.Outlined.CloudSync,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            Text(
                text = state.statusText,
                modifier = Modifier.padding(start = 6.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
internal fun WelcomeScreen(onWelcomePrompt: (String) -> Unit) {
    // Each of the three fixed prompts is handed verbatim to onWelcomePrompt when tapped.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        BrandMark(46)
        Spacer(Modifier.height(25.dp))
        Text("今天要推进什么？", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(26.dp))
        listOf(
            "检查项目并总结下一步",
            "帮我修复项目中的问题",
            "运行检查并整理输出结果",
        ).forEach { prompt ->
            OutlinedButton(
                onClick = { onWelcomePrompt(prompt) },
                modifier = Modifier.padding(vertical = 4.dp),
                shape = RoundedCornerShape(24.dp),
            ) {
                Text(prompt, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun SettingText(title: String, value: String, icon: ImageVector) {
    // The title keeps one line and the value up to two, both ellipsized.
    ListItem(
        headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(value, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(icon, contentDescription = null) },
    )
}

@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Confirm uses the error color. Dismissing and cancel both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.dialog_confirm), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.dialog_cancel))
            }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/**
 * Shows one pending approval at a time and turns each button into the reply its method expects.
 */
@Composable
private fun ApprovalDialog(
    approvals: List<Approval>,
    submitting: Set<String>,
    waitingResolution: Boolean,
    needsCodexLogin: Boolean,
    onRespond: () -> Unit,
    onDecision: (Approval, JSONObject?) -> Unit,
) {
    // Prefer the first approval that is not already being submitted.
    val approval = approvals.firstOrNull { it.id.toString() !in submitting } ?: approvals.firstOrNull()
    // The dialog prefers an approval that is not yet being submitted; when all are, the first is
    // shown with the processing text. For example, approvals 7 and 8 with 7 submitting shows 8. An
    // empty list shows nothing and closes the dialog through onRespond from an effect, after
    // composition.
    if (approval == null) {
        LaunchedEffect(Unit) { onRespond() }
        return
    }
    val method = approval.method
    val isSubmitting = approval.id.toString() in submitting
    // User questions go to their own dialog, which gets the same submitting, login and busy flags.
    if (UserQuestions.isQuestion(method)) {
        UserQuestionDialog(
            approval,
            isSubmitting,
            available = !needsCodexLogin,
            busy = waitingResolution,
            onClose = onRespond,
            onAnswer = onDecision,
        )
        return
    }

    val isPermissionRequest = method == "item/permissions/requestApproval"
    val isV2DecisionRequest =
        method == "item/commandExecution/requestApproval" || method == "item/fileChange/requestApproval"
    val isLegacyDecisionRequest = method == "execCommandApproval" || method == "applyPatchApproval"
    // These three groups get their own allow and reject replies. Any other method falls to the
    // generic buttons.
    val usesCustomActions = isPermissionRequest || isV2DecisionRequest || isLegacyDecisionRequest

    // Every reply button is disabled while this approval is submitting, while a command is busy,
    // or when login is needed.
    AlertDialog(
        onDismissRequest = onRespond,
        confirmButton = {
            when {
                isPermissionRequest -> {
                    // Temporary allow answers with scope turn and copies the requested permissions
                    // back, or sends an empty object when the request had none.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = {
                            onDecision(
                                approval,
                                JSONObject()
                                    .put("scope", "turn")
                                    .put("permissions", approval.params.optJSONObject("permissions") ?: JSONObject())
                            )
                        },
                    ) { Text(stringResource(R.string.approval_temp_allow)) }
                }
                isV2DecisionRequest -> {
                    // Version 2 command and file approvals allow for the session with
                    // acceptForSession.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "acceptForSession")) },
                    ) { Text(stringResource(R.string.approval_allow_session)) }
                }
                // Only the legacy decision methods remain among the custom actions here.
                usesCustomActions -> {
                    // The legacy session allow uses the snake_case decision approved_for_session.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "approved_for_session")) },
                    ) { Text(stringResource(R.string.approval_allow_session)) }
                }
                else -> {
                    // Unknown methods pass a null result to onDecision, under the auto-process
                    // label.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, null) },
                    ) { Text(stringResource(R.string.approval_auto_process)) }
                }
            }
        },
        dismissButton = {
            when {
                isPermissionRequest -> {
                    // Rejecting a permission request answers the same turn scope with an empty
                    // permissions object.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = {
                            onDecision(
                                approval,
                                JSONObject()
                                    .put("scope", "turn")
                                    .put("permissions", JSONObject())
                            )
                        },
                    ) { Text(stringResource(R.string.approval_reject)) }
                }
                isV2DecisionRequest -> {
                    // Version 2 cancel sends the decision cancel.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "cancel")) },
                    ) { Text(stringResource(R.string.common_cancel)) }
                }
                usesCustomActions -> {
                    // Legacy cancel sends the decision abort.
                    TextButton(
                        enabled = !isSubmitting && !waitingResolution && !needsCodexLogin,
                        onClick = { onDecision(approval, JSONObject().put("decision", "abort")) },
                    ) { Text(stringResource(R.string.common_cancel)) }
                }
                else -> {
                    // For unknown methods, cancel only closes the dialog and sends no reply.
                    TextButton(onClick = onRespond) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }
            }
        },
        title = { Text(stringResource(R.string.approval_title)) },
        text = {
            Text(
                when {
                    // Text priority: the processing text comes first, then the permission title,
                    // then a readable title for generic methods. Version 2 and legacy requests
                    // show their params as JSON indented by 2.
                    isSubmitting || waitingResolution -> stringResource(R.string.approval_processing)
                    isPermissionRequest -> stringResource(R.string.approval_permission_title)
                    !usesCustomActions -> approvalDisplayTitle(method)
                    else -> approval.params.toString(2)
                },
            )
        },
    )
}

/**
 * Runs the decode on the IO dispatcher. Its IllegalArgumentExceptions reach the caller.
 */
internal suspend fun readQrImage(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) { readQrImageFromUri(context, uri) }

/**
 * The 16dp medium shape is used by the pairing banner.
 */
internal val AppShapes = Shapes(medium = RoundedCornerShape(16.dp))
/**
 * The two dark ends of the pairing banner's gradient.
 */
internal val RemoteOnSurface = Color(0xFF111111)
internal val RemoteOnSurfaceVariant = Color(0xFF4A4A4A)

/** A thumbnail pops in once its image is ready (at once with motion off). */
@Composable
private fun composerImageScale(appearing: Boolean, ready: Boolean, motionEnabled: Boolean): Float {
    // Ready, present images sit at full size; loading or leaving ones sit at 0.85.
    val target = if (appearing && ready) 1f else 0.85f
    // With motion off, the target is returned directly, with no animation.
    if (!motionEnabled) return target
    return animateFloatAsState(target, AppMotion.tween(AppMotion.Quick), label = "composer-image").value
}

/** A person's name for an approval method without its own buttons. */
private fun approvalDisplayTitle(method: String): String = when {
    // Checks run in order and match by substring, so any method containing commandExecution gets
    // the command title. An unmatched method such as turn/other is shown raw.
    UserQuestions.isQuestion(method) -> "电脑需要补充信息"
    "commandExecution" in method || method == "execCommandApproval" -> "电脑请求运行命令"
    "fileChange" in method || method == "applyPatchApproval" -> "电脑请求修改文件"
    else -> "电脑请求：$method"
}

/** Decodes the QR code in a picked image (zxing); throws when the image holds none. */
private fun readQrImageFromUri(context: Context, uri: Uri): String {
    // A null stream and an image BitmapFactory cannot decode both end in the read error.
    val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        ?: throw IllegalArgumentException("无法读取图片")
    // Holds one ARGB int per pixel, so a 4000×3000 photo needs 12,000,000 entries.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // Any zxing failure becomes the not-found message, whatever its cause.
    return runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text }
        .getOrElse { throw IllegalArgumentException("图片中没有找到配对二维码") }
}

/** Loads the catalog when the drawer opens. */
private fun drawerSync(drawer: DrawerState, repository: RemoteRepository) {
    if (drawer.currentValue == DrawerValue.Open) repository.ensureThreadCatalog()
}

/** Leaving a screen drops the keyboard focus. */
private fun focusReset(focusManager: FocusManager, screen: String) {
    focusManager.clearFocus()
}

/** Reads the picked images into the draft they were picked for. */
private fun imagesPicked(
    coroutines: CoroutineScope,
    imagePickerTarget: MutableState<String>,
    pendingImages: MutableState<Set<String>>,
    context: Context,
    repository: RemoteRepository,
    drafts: MutableState<ComposerDrafts>,
    uris: List<Uri>,
) {
    // An empty result, as on cancel, leaves the pending set untouched.
    if (uris.isEmpty()) return
    // The target is read now, at pick time, so the images land in the draft the picker was opened
    // for.
    val target = imagePickerTarget.value
    // Marked pending before the load starts, so the spinner shows at once. addSelectedImages gets
    // the same pending state.
    pendingImages.value = pendingImages.value + target
    coroutines.launch { addSelectedImages(target, uris, context, repository, drafts, pendingImages) }
}

/** The notification permission answer; a pending background enable goes ahead once granted. */
private fun permissionResult(
    context: Context,
    repository: RemoteRepository,
    notificationsAllowed: MutableState<Boolean>,
    pendingSystemAction: MutableState<Boolean>,
    granted: Boolean,
) {
    // The shown flag comes from canPost rather than granted, so it matches what the system now
    // allows.
    notificationsAllowed.value = RemoteNotifications.canPost(context)
    if (granted && pendingSystemAction.value) {
        // A pending background enable runs only on a grant. A configureBackground failure is
        // reported through the repository.
        runCatching { configureBackground(context, true) }.onFailure { repository.reportError(it.message ?: "无法启动后台同步") }
    }
    // Cleared on every answer, granted or not.
    pendingSystemAction.value = false
    if (granted) repository.postPendingNotifications()
}

/** Reads the notification and battery settings again whenever the app comes back. */
private fun lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    repository: RemoteRepository,
    notificationsAllowed: MutableState<Boolean>,
    backgroundUnrestricted: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Only ON_RESUME is handled. Both system flags are re-read, so changes made in system settings
    // show up on return, and held-back notifications are posted.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            notificationsAllowed.value = RemoteNotifications.canPost(context)
            backgroundUnrestricted.value = isBackgroundUnrestricted(context)
            repository.postPendingNotifications()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Compose disposes the returned result when the effect leaves the composition or its keys
    // change.
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}

/** Saves the downloaded file into the document the person chose. */
private fun documentCreated(
    coroutines: CoroutineScope,
    repository: RemoteRepository,
    artifact: MutableState<Pair<File, String>?>,
    context: Context,
    target: Uri?,
) {
    // Reads the artifact before launching, so a later change does not redirect the save.
    val current = artifact.value ?: return
    // A null target means the save picker was cancelled.
    target ?: return
    coroutines.launch {
        // Coroutine cancellation is not shown as an error; every other failure is reported.
        runCatching { saveDocument(context, target, current, artifact) }
            .onFailure { if (it !is CancellationException) repository.reportError(it.message ?: "无法保存文件") }
    }
}

/**
 * Sends the draft: into the running turn when there is one, else as a new turn (or a new
 * conversation); the draft is cleared once the desktop has it.
 */
private fun sendDraft(draftKey: String, repository: RemoteRepository, drafts: MutableState<ComposerDrafts>, state: RemoteState) {
    // A null capture sends nothing.
    val ticket = drafts.value.capture(draftKey) ?: return
    // state here is the value captured when onSend was built, not one read when the command runs.
    repository.runCommand {
        val threadId = state.threadId
        val turnId = state.turnId
        // Steering needs a running turn with both ids. The draft is acknowledged only after
        // steerText returns, so a throw skips the acknowledgement.
        if (state.running && threadId != null && turnId != null) {
            repository.steerText(ticket.text, threadId, turnId, ticket.images)
            drafts.value = drafts.value.acknowledged(ticket)
        } else {
            var accepted = false
            // sendText may call back with a new thread id. In that case the draft moves under that
            // thread; otherwise it is acknowledged under its own key.
            repository.sendText(ticket.text, threadId, state.historyGeneration, ticket.images) { id ->
                accepted = true
                drafts.value = drafts.value.acceptedNewThread(ticket, id)
            }
            if (!accepted) drafts.value = drafts.value.acknowledged(ticket)
        }
    }
}

@Composable
private fun HostErrorConfirm(hostError: MutableState<String?>, hostDialogError: MutableState<String?>) {
    // Closing clears both error values together.
    TextButton({ hostError.value = null; hostDialogError.value = null }) { Text("确定") }
}

@Composable
private fun HostErrorTitle() = Text("主机操作失败")

@Composable
private fun HostErrorText(message: String) = Text(message)

/** Opens the downloaded file with another app. */
@Composable
private fun ArtifactConfirm(context: Context, pending: Pair<File, String>, repository: RemoteRepository, artifact: MutableState<Pair<File, String>?>) {
    TextButton({
        runCatching {
            // The authority is the package name plus .fileprovider, for example
            // cn.pridevik.astraremote.fileprovider. The viewer gets read access to that URI.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pending.first)
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, pending.second).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            // The dialog closes only after the viewer has started. Any failure on the way keeps it
            // open and reports one fixed message.
            artifact.value = null
        }.onFailure { repository.reportError("没有可以打开此文件的应用") }
    }) { Text("打开") }
}

/** Saves the downloaded file where the person chooses. */
@Composable
private fun ArtifactDismiss(savePicker: ManagedActivityResultLauncher<String, Uri?>, pending: Pair<File, String>) {
    // Suggests the file's own name for the new document; the dialog stays open.
    TextButton({ savePicker.launch(artifactName(pending.first)) }) { Text("保存") }
}

@Composable
private fun ArtifactTitle() = Text("文件已下载")

/** A downloaded file's own name: the cache keeps it behind a random UUID (36 characters) and a dash. */
private fun artifactName(file: File) = file.name.drop(37)

/**
 * artifactName drops the first 37 characters. For example,
 * 123e4567-e89b-12d3-a456-426614174000-report.pdf shows report.pdf, and a name of 37 characters or
 * fewer gives an empty string.
 */
@Composable
private fun ArtifactText(pending: Pair<File, String>) = Text(artifactName(pending.first))

/** Unpairs the desktop on the relay and here. */
@Composable
private fun DisconnectConfirm(
    state: RemoteState,
    draftKey: String,
    repository: RemoteRepository,
    drafts: MutableState<ComposerDrafts>,
    showConfirmDisconnect: MutableState<Boolean>,
    desktopName: MutableState<String>,
) {
    // The dialog closes before revoke runs through runAction.
    TextButton({
        showConfirmDisconnect.value = false
        repository.runAction { repository.revoke() }
    }) { Text("解除配对", color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun DisconnectDismiss(showConfirmDisconnect: MutableState<Boolean>) =
    TextButton({ showConfirmDisconnect.value = false }) { Text(stringResource(R.string.dialog_cancel)) }

@Composable
private fun DisconnectTitle() = Text("解除配对")

/**
 * A blank alias falls back to the desktop name from the state.
 */
@Composable
private fun DisconnectText(state: RemoteState, desktopName: MutableState<String>) =
    Text("解除与「${desktopName.value.ifBlank { state.desktopName }}」的配对？之后需要重新扫码才能连接。")

@Composable
private fun ErrorConfirm(error: MutableState<String?>) = TextButton({ error.value = null }) { Text(stringResource(R.string.dialog_confirm)) }

@Composable
private fun ErrorTitle() = Text("提示")

@Composable
private fun ErrorText(message: String) = Text(message)

/** Downloads the offered release. */
@Composable
private fun ReleaseConfirm(repository: RemoteRepository, json: JSONObject, release: MutableState<JSONObject?>, downloaded: MutableState<File?>) {
    // Closes the offer first. The downloaded file is stored when downloadUpdate returns, which
    // opens the install dialog.
    TextButton({
        release.value = null
        repository.runAction { downloaded.value = repository.downloadUpdate(json) }
    }) { Text("下载") }
}

@Composable
private fun ReleaseDismiss(release: MutableState<JSONObject?>) = TextButton({ release.value = null }) { Text("稍后") }

/**
 * optString gives an empty string for a missing versionName, and trim drops the trailing space
 * that would leave.
 */
@Composable
private fun ReleaseTitle(json: JSONObject) = Text("发现新版本 ${json.optString("versionName")}".trim())

/**
 * Blank notes show the default install line.
 */
@Composable
private fun ReleaseText(json: JSONObject) = Text(json.optString("notes").ifBlank { "下载后即可安装。" })

@Composable
private fun DownloadedTitle() = Text("更新已下载")

@Composable
private fun DownloadedText() = Text("现在安装新版本？")

/** The drawer: conversations of the active host, a new conversation, and the host footer. */
@Composable
private fun RemoteDrawer(
    state: RemoteState,
    scope: CoroutineScope,
    drawerState: DrawerState,
    repository: RemoteRepository,
    desktopName: String,
    desktopAlias: MutableState<String>,
    showConfirmDisconnect: MutableState<Boolean>,
    inputText: MutableState<String>,
    showConnectionDetails: MutableState<Boolean>,
    projectPath: MutableState<String>,
    projectDialog: MutableState<Boolean>,
) {
    // Collects the repository state again and hands the sheet the State holder rather than its
    // value.
    RemoteAppDrawerSheet(
        repository.state.collectAsState(), scope, drawerState, repository, desktopName, projectPath, projectDialog, inputText,
        showConnectionDetails, showConfirmDisconnect,
    )
}

/**
 * The app bar, the page of the current screen (pairing, conversation, settings, account) and,
 * in a conversation, the composer.
 */
@Composable
private fun RemoteContent(
    screen: MutableState<String>,
    managerState: HostManagerState,
    manager: HostManager,
    repository: RemoteRepository,
    showHostSheet: MutableState<Boolean>,
    scope: CoroutineScope,
    drawer: DrawerState,
    state: RemoteState,
    desktopName: MutableState<String>,
    confirmDisconnect: MutableState<Boolean>,
    showTrustedChip: Boolean,
    inputText: String,
    selectedImages: List<ComposerImage>,
    imageLoading: Boolean,
    drafts: MutableState<ComposerDrafts>,
    draftKey: String,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    onSend: () -> Unit,
    imagePickerTarget: MutableState<String>,
    showModelPicker: MutableState<Boolean>,
    artifactDownload: ArtifactDownloadProgress?,
    motionEnabled: Boolean,
    visibleError: String,
    accountManager: CloudAccountManager,
    cloudAccountState: CloudAccountState,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onScan: () -> Unit,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    notificationsAllowed: Boolean,
    backgroundUnrestricted: Boolean,
    pendingSystemAction: MutableState<Boolean>,
    showReset: MutableState<Boolean>,
    updateMessage: MutableState<String?>,
    release: MutableState<JSONObject?>,
    controlHint: String,
    showApprovals: MutableState<Boolean>,
    artifact: MutableState<Pair<File, String>?>,
    projectPath: MutableState<String>,
    projectDialog: MutableState<Boolean>,
) {
    // Collected again here so the children get State holders they can read when they need them.
    val stateHolder = repository.state.collectAsState()
    val cloudHolder = accountManager.state.collectAsState()
    val lastDownload = remember { mutableStateOf(artifactDownload) }
    val lastError = remember { mutableStateOf<String?>(visibleError) }
    // Overwritten with the incoming hint on every recomposition.
    val lastControlHint = remember { mutableStateOf<String?>(controlHint) }.apply { value = controlHint }
    // remember is keyed on the incoming flag, so a new value from RemoteApp replaces the state,
    // while a child's own change lasts until then.
    val notifications = remember(notificationsAllowed) { mutableStateOf(notificationsAllowed) }
    val unrestricted = remember(backgroundUnrestricted) { mutableStateOf(backgroundUnrestricted) }
    // The composer bar shows only on the linked chat screen with the connection enabled.
    Scaffold(
        topBar = {
            RemoteAppContent(screen, managerState, manager, repository, showHostSheet, scope, drawer, stateHolder, projectPath, projectDialog)
        },
        bottomBar = {
            RemoteAppAnimatedContent(
                screen.value == "chat" && state.linked && state.connectionEnabled, inputText, selectedImages, imageLoading, drafts, draftKey,
                imagePicker, onSend, stateHolder, repository, imagePickerTarget, showModelPicker,
            )
        },
    ) { padding ->
        RemoteAppPaddingContent(
            stateHolder, lastDownload, motionEnabled, repository, lastError, screen, accountManager, context, notificationLauncher,
            onScan, picker, cloudHolder, notifications, unrestricted, pendingSystemAction, showHostSheet, showReset, updateMessage,
            release, manager, managerState, drafts, draftKey, scope, lastControlHint, showApprovals, artifact,
        )(padding)
    }
}

/** A new conversation: the project folder it works in, one of the desktop's project roots or below. */
@Composable
private fun ProjectDialog(state: RemoteState, projectPath: MutableState<String>, projectDialog: MutableState<Boolean>, onStart: (String) -> Unit) {
    // The dialog closes before onStart runs, and onStart gets the trimmed path. Start is disabled
    // while the path is blank.
    AlertDialog(
        onDismissRequest = { projectDialog.value = false },
        confirmButton = {
            TextButton(
                onClick = { projectDialog.value = false; onStart(projectPath.value.trim()) },
                enabled = projectPath.value.isNotBlank(),
                modifier = Modifier.testTag("project-start"),
            ) { Text("开始") }
        },
        dismissButton = { TextButton({ projectDialog.value = false }) { Text(stringResource(R.string.dialog_cancel)) } },
        title = { Text("新对话") },
        text = {
            Column {
                OutlinedTextField(
                    projectPath.value,
                    { projectPath.value = it },
                    Modifier.fillMaxWidth().testTag("project-path"),
                    label = { Text("项目目录") },
                    singleLine = true,
                )
                // Tapping one of the desktop's project roots fills the field, which the person can
                // still edit.
                state.projectRoots.forEach { root ->
                    TextButton({ projectPath.value = root }) { Text(root, maxLines = 1) }
                }
            }
        },
    )
}
