/*
 * Builds and shows the active host's connection details. readConnection samples the connection
 * metadata together with the elapsed-realtime and wall clocks. hostConnectionDetails turns one
 * sample plus the remote state into display labels and indicator tones. HostConnectionDetailsSheet
 * keeps the sample in Compose state, refreshes it through rememberConnectionReadingLoop, and lists
 * the labels, plus the desktop account row when present, in a bottom sheet. DrawerHostFooter is
 * the drawer's compact entry that forwards reconnect, details and unpair taps.
 */
package cn.pridevik.astraremote

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Takes one reading of the host's connection metadata with both clocks. */
internal fun readConnection(currentProvider: androidx.compose.runtime.State<() -> HostConnectionMetadata>) =
    ConnectionReading(currentProvider.value(), SystemClock.elapsedRealtime(), System.currentTimeMillis())

/** The labels the details sheet shows for one reading of one host. */
internal fun hostConnectionDetails(state: RemoteState, reading: ConnectionReading): HostConnectionDetails {
    val metadata = reading.metadata
    // Age in whole seconds measured from the reading's now; a zero or negative mailbox time gives
    // null, shown as not yet synced. For example, now 125000 and last 120000 give 5.
    val lastSync = metadata.lastMailboxAtMillis.takeIf { it > 0 }?.let { (reading.now - it) / 1000 }
    return HostConnectionDetails(
        connectionTone = when {
            state.connected && state.desktopOnline -> ConnectionIndicatorTone.Green
            state.connected -> ConnectionIndicatorTone.Yellow
            else -> ConnectionIndicatorTone.Red
        },
        connectionLabel = state.statusText,
        encryptionTone = if (metadata.pairValid) ConnectionIndicatorTone.Green else ConnectionIndicatorTone.Red,
        encryptionLabel = if (metadata.pairValid) "端到端加密 · ${metadata.desktopKeyFingerprint?.take(16) ?: "密钥未知"}" else "尚未配对",
        relayLabel = serverOrigin().substringAfter("://"),
        desktopLabel = listOfNotNull(state.desktopName, metadata.desktopVersion?.let { "v$it" }).joinToString(" · "),
        synchronizationLabel = if (metadata.storageAvailable) state.controlHint.ifBlank { "同步正常" } else "安全存储不可用",
        controlLabel = if (state.canControl) "可以控制" else state.controlHint.ifBlank { "不可控制" },
        lastSyncLabel = lastSync?.let { "${it} 秒前" } ?: "尚未同步",
        metadata = metadata,
    )
}

/**
 * Each tone maps to one fixed fill color, drawn as a 10 dp circle.
 */
@Composable
private fun ToneLight(tone: ConnectionIndicatorTone) = Box(
    Modifier.size(10.dp).background(
        when (tone) {
            ConnectionIndicatorTone.Green -> Color(0xFF2E9D5B)
            ConnectionIndicatorTone.Yellow -> Color(0xFFE0A100)
            ConnectionIndicatorTone.Red -> Color(0xFFD14343)
        },
        CircleShape,
    )
)

/** The active host's connection, encryption, relay, desktop and sync details, read every second. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HostConnectionDetailsSheet(desktopName: String, state: RemoteState, onReconnect: () -> Unit, onDismiss: () -> Unit) {
    val repository = hostManager(LocalContext.current).active()
    // The provider is refreshed on recomposition, so a changed active repository is picked up
    // without restarting the loop.
    val currentProvider = rememberUpdatedState<() -> HostConnectionMetadata>(connectionMetadataRef(repository))
    // Seeded with an immediate reading so the first frame already has data.
    val reading = remember { mutableStateOf(readConnection(currentProvider)) }
    // Keyed on Unit, so the loop starts once for the sheet's lifetime and always reads through
    // currentProvider.
    LaunchedEffect(Unit) { rememberConnectionReadingLoop(currentProvider, reading) }
    val details = hostConnectionDetails(state, reading.value)
    ModalBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.testTag("host-details")) {
        Text(desktopName, Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
        ListItem({ Text("连接") }, supportingContent = { Text(details.connectionLabel) }, leadingContent = { ToneLight(details.connectionTone) })
        ListItem({ Text("加密") }, supportingContent = { Text(details.encryptionLabel) }, leadingContent = { ToneLight(details.encryptionTone) })
        ListItem({ Text("服务器") }, supportingContent = { Text(details.relayLabel) })
        ListItem({ Text("电脑") }, supportingContent = { Text(details.desktopLabel) })
        ListItem({ Text("同步") }, supportingContent = { Text(details.synchronizationLabel) })
        ListItem({ Text("控制") }, supportingContent = { Text(details.controlLabel) })
        ListItem({ Text("上次同步") }, supportingContent = { Text(details.lastSyncLabel) })
        // The account row appears only when the desktop reported an account.
        state.desktopAccount?.let { account ->
            val kind = listOfNotNull(account.account?.type?.let(::desktopAccountTypeLabel), account.account?.planType?.let(::desktopPlanLabel))
            // resetsAt is multiplied by 1000 before formatting, so it is treated as seconds;
            // without it the suffix is empty.
            val reset = account.weekly?.resetsAt?.let { accountTimestampLabel(it * 1000) }?.let { " · $it 重置" }.orEmpty()
            ListItem(
                { Text((listOf("电脑账户") + kind + desktopAccountStateLabel(account, reading.value.wallNow)).joinToString(" · ")) },
                supportingContent = { Text("本周剩余 ${remainingPercentLabel(weeklyRemainingPercent(account, reading.value.wallNow))}$reset") },
            )
        }
        TextButton(onReconnect, Modifier.padding(16.dp)) { Text("重新连接") }
    }
}

/** The drawer's footer: the active host, its status, reconnect, details and unpairing. */
@Composable
internal fun DrawerHostFooter(activeHostName: String?, state: RemoteState, onReconnect: () -> Unit, onDetails: () -> Unit, onUnpair: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("drawer-host"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            // The paired host's name wins over the name the desktop reports.
            Text(activeHostName ?: state.desktopName, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            Text(state.statusText, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary, maxLines = 1)
        }
        // The three buttons only forward their callbacks; unpairing is drawn in the error color.
        TextButton(onReconnect) { Text("重连") }
        TextButton(onDetails) { Text("详情") }
        TextButton(onUnpair) { Text("解除配对", color = MaterialTheme.colorScheme.error) }
    }
}
