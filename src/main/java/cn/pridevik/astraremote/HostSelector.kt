/*
 * Renders a header host picker and a bottom sheet for managing hosts, both driven by a
 * caller-supplied list of HostSummary and the active host id. Neither composable changes a host
 * itself: selecting, adding, renaming, enabling and removing are only reported through callbacks,
 * so changes appear only when new hosts or activeHostId values are passed in. Both use
 * HostStatusLight, whose dot colour and accessibility text come from statusColor and statusLabel,
 * which test host flags in the same order. The sheet keeps its open menu and dialogs in local
 * state and drops them once the host they target stops being actionable.
 */
package cn.pridevik.astraremote

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the active host's name as a tappable row that opens a dropdown listing every host,
 * followed by fixed add and manage entries; each entry closes the menu before invoking its
 * callback, so the callback runs with the menu already dismissed.
 */
@Composable
fun HostSelector(
    hosts: List<HostSummary>,
    activeHostId: String,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
    onManage: () -> Unit
) {
    // Local to this composable, so the caller cannot open or close the menu; it becomes false on
    // dismiss and on every item click.
    var expanded by remember { mutableStateOf(false) }
    // Turns the arrow 180 degrees while the menu is open and back to 0 when it closes, animated
    // rather than snapped.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = AppMotion.tween(AppMotion.Quick),
        label = "host-menu-arrow"
    )
    // Null when activeHostId matches no host in the list, including an empty list; the label below
    // then falls back to the placeholder text.
    val active = hosts.firstOrNull { it.id == activeHostId }
    Box {
        // The whole row is the click target, and heightIn keeps it at least 48dp tall even when
        // the text is smaller.
        Row(
            modifier = Modifier
                .testTag("host-selector")
                .clickable { expanded = true }
                .semantics { contentDescription = "选择主机" }
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1 makes the name take all width left after the arrow, so long names are cut
            // with an ellipsis instead of pushing the arrow off the row.
            Text(
                text = active?.name ?: "选择主机",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(20.dp).rotate(rotation)
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.widthIn(min = 240.dp, max = 320.dp)
        ) {
            // The status text is appended to the name only for unlinked or pairing hosts; a linked
            // host that is offline or disabled shows just its name and relies on the status light.
            hosts.forEach { host ->
                DropdownMenuItem(
                    modifier = Modifier.testTag("host-option:${host.id}"),
                    text = {
                        val title = if (!host.linked || host.pairing) {
                            "${host.name} · ${host.statusLabel()}"
                        } else {
                            host.name
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The status light sits before the title inside the text slot,
                            // separate from the computer icon in the leading slot.
                            HostStatusLight(host)
                            Spacer(Modifier.width(8.dp))
                            Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    leadingIcon = {
                        Icon(Icons.Outlined.Computer, contentDescription = null)
                    },
                    trailingIcon = {
                        if (host.id == activeHostId) {
                            // The check mark wins over the spinner, so an active host that is also
                            // pairing shows only the check.
                            Icon(Icons.Outlined.Check, contentDescription = "当前主机")
                        } else if (host.pairing) {
                            // Shown for a pairing host that is not the active one; other hosts get
                            // no trailing content.
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    },
                    enabled = !host.removing,
                    onClick = {
                        expanded = false
                        onSelect(host.id)
                    }
                )
            }
            // Separates the host entries from the two fixed actions that follow.
            HorizontalDivider()
            DropdownMenuItem(
                modifier = Modifier.testTag("host-add"),
                text = { Text("新增主机") },
                leadingIcon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                onClick = {
                    expanded = false
                    onAdd()
                }
            )
            DropdownMenuItem(
                modifier = Modifier.testTag("host-manage"),
                text = { Text("管理主机") },
                leadingIcon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
                onClick = {
                    expanded = false
                    onManage()
                }
            )
        }
    }
}

/**
 * Draws a 10dp round dot whose colour animates to the host's status colour, and gives it a
 * description combining the name and statusLabel so the status is also exposed as text.
 */
@Composable
private fun HostStatusLight(summary: HostSummary) {
    // Animating means a status change fades the dot between colours instead of switching at once.
    val color by animateColorAsState(
        targetValue = summary.statusColor(),
        animationSpec = AppMotion.tween(AppMotion.Quick),
        label = "host-status-color"
    )
    Box(
        modifier = Modifier
            .size(10.dp)
            .background(color, CircleShape)
            .testTag("host-status:${summary.id}")
            .semantics { contentDescription = "${summary.name}，${summary.statusLabel()}" }
    )
}

/**
 * Picks the first matching flag in a fixed order, so earlier checks hide later ones: a host that
 * is removing and disabled reads as removing, and a host with enabled true, pairing false, linked
 * false and online true reads as unpaired rather than online.
 */
fun HostSummary.statusLabel(): String {
    return when {
        removing -> "正在移除"
        !enabled -> "已断开"
        pairing -> "等待确认"
        !linked -> "未配对"
        online -> "在线"
        else -> "离线"
    }
}

/**
 * Uses the same order of checks as statusLabel; removing, pairing and unlinked share one colour
 * value, and disabled and offline share another.
 */
private fun HostSummary.statusColor(): Color = when {
    removing -> Color(0xFFE2AA23)
    !enabled -> Color(0xFFD94D49)
    pairing -> Color(0xFFE2AA23)
    !linked -> Color(0xFFE2AA23)
    online -> Color(0xFF269D59)
    else -> Color(0xFFD94D49)
}

/**
 * Lists all hosts in a modal sheet, each with an overflow menu for switching, renaming, enabling
 * or disabling and removing; rename and removal go through confirmation dialogs. Every action
 * re-checks that its host is still present, not being removed, and that the sheet is not closing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostManagementSheet(
    hosts: List<HostSummary>,
    activeHostId: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
    onRename: (String, String) -> Unit,
    onEnabled: (String, Boolean) -> Unit,
    onRemove: (String) -> Unit
) {
    // These four states are keyed on activeHostId, so when the active host changes they are
    // recreated empty and any open menu or dialog disappears.
    val operationMenu = remember(activeHostId) { mutableStateOf<String?>(null) }
    val renameHost = remember(activeHostId) { mutableStateOf<String?>(null) }
    val renameName = remember(activeHostId) { mutableStateOf("") }
    val removeHost = remember(activeHostId) { mutableStateOf<String?>(null) }
    // Callbacks and the helper below read this instead of the captured hosts parameter, so a click
    // handled after a recomposition checks the newest list.
    val latestHosts = rememberUpdatedState(hosts)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissal goes through this helper rather than calling onDismiss directly; its closing flag
    // is used here to disable actions while the sheet is going away.
    val motionDismissal = rememberMotionSheetDismissal(sheetState, onDismiss)
    val latestClosing = rememberUpdatedState(motionDismissal.closing)

    // A host can be acted on only while it is present, not being removed, and the sheet is not closing.
    fun actionableHost(id: String): HostSummary? =
        latestHosts.value.firstOrNull { it.id == id && !it.removing }?.takeIf { !latestClosing.value }

    // Only ids and removing flags form the key, so the cleanup effect reruns when a host is added,
    // dropped, reordered or starts or stops removing, but not on a rename or an online change.
    val hostLifecycleVersion = hosts.map { it.id to it.removing }
    // Also reruns when closing changes, so starting to close clears every pending menu and dialog.
    LaunchedEffect(hostLifecycleVersion, motionDismissal.closing) {
        // When the state is already null the left side is null and it is simply set null again;
        // otherwise it is cleared only if its host is no longer actionable.
        if (operationMenu.value?.let { actionableHost(it) } == null) operationMenu.value = null
        if (renameHost.value?.let { actionableHost(it) } == null) renameHost.value = null
        if (removeHost.value?.let { actionableHost(it) } == null) removeHost.value = null
    }
    // A swipe or outside tap also goes through the dismissal helper, not straight to onDismiss.
    ModalBottomSheet(
        onDismissRequest = { motionDismissal.close() },
        sheetState = sheetState
    ) {
        // Height stays between 220dp and 560dp, so a short list still gives a usable sheet and a
        // long one scrolls inside the sheet.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp, max = 560.dp),
            contentPadding = PaddingValues(start = 16.dp, end = 8.dp, bottom = 24.dp)
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("主机管理", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Starts closing the sheet and then reports the add request; it is disabled
                    // once closing has begun, so repeated taps do not repeat it.
                    IconButton(
                        onClick = {
                            motionDismissal.close()
                            onAdd()
                        },
                        enabled = !motionDismissal.closing
                    ) { Icon(Icons.Outlined.Add, contentDescription = "新增主机") }
                }
            }
            // Rows are keyed by host id, so row state follows a host across reorders; LazyColumn
            // rejects duplicate keys, so ids must be unique.
            items(hosts, key = { it.id }) { host ->
                ListItem(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("host-management-item:${host.id}"),
                    headlineContent = {
                        Text(host.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    },
                    supportingContent = {
                        Text("${host.statusLabel()} · ${if (host.linked) "已配对" else "未配对"}")
                    },
                    leadingContent = { HostStatusLight(host) },
                    trailingContent = {
                        Box {
                            // Disabled for a host that is being removed, and for every host while
                            // the sheet closes.
                            IconButton(
                                onClick = { operationMenu.value = host.id },
                                enabled = actionableHost(host.id) != null
                            ) {
                                Icon(Icons.Outlined.MoreVert, contentDescription = "${host.name} 操作")
                            }
                            // A single operationMenu value means at most one host's menu can be
                            // open at once.
                            DropdownMenu(
                                expanded = operationMenu.value == host.id,
                                onDismissRequest = { operationMenu.value = null },
                                modifier = Modifier.widthIn(min = 128.dp, max = 220.dp)
                            ) {
                                // Switching is offered only for hosts other than the active one.
                                if (host.id != activeHostId) {
                                    DropdownMenuItem(
                                        enabled = !motionDismissal.closing,
                                        modifier = Modifier.testTag("host-menu-select:${host.id}"),
                                        text = { Text("切换为当前") },
                                        leadingIcon = { Icon(Icons.Outlined.Check, contentDescription = null) },
                                        onClick = {
                                            operationMenu.value = null
                                            onSelect(host.id)
                                        }
                                    )
                                }
                                // The current name is cut to 64 characters, the same limit the
                                // text field enforces, and is set before the id that opens the
                                // dialog.
                                DropdownMenuItem(
                                    enabled = !motionDismissal.closing,
                                    modifier = Modifier.testTag("host-menu-rename:${host.id}"),
                                    text = { Text("重命名") },
                                    leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                                    onClick = {
                                        operationMenu.value = null
                                        renameName.value = host.name.take(64)
                                        renameHost.value = host.id
                                    }
                                )
                                // Sends the opposite of the current enabled flag, so the label and
                                // icon show the action that will happen, not the current state.
                                DropdownMenuItem(
                                    enabled = !motionDismissal.closing,
                                    modifier = Modifier.testTag("host-menu-toggle:${host.id}"),
                                    text = {
                                        Text(
                                            if (host.enabled) "暂时断开" else "恢复连接"
                                        )
                                    },
                                    leadingIcon = {
                                        if (host.enabled) {
                                            Icon(Icons.Outlined.LinkOff, contentDescription = null)
                                        } else {
                                            Icon(Icons.Outlined.Link, contentDescription = null)
                                        }
                                    },
                                    onClick = {
                                        operationMenu.value = null
                                        onEnabled(host.id, !host.enabled)
                                    }
                                )
                                HorizontalDivider()
                                // Removal is not requested here; it only records the host so the
                                // confirmation dialog below opens.
                                DropdownMenuItem(
                                    enabled = !motionDismissal.closing,
                                    modifier = Modifier.testTag("host-menu-remove:${host.id}"),
                                    text = { Text("移除", color = MaterialTheme.colorScheme.error) },
                                    leadingIcon = {
                                        Icon(
                                            Icons.Outlined.DeleteOutline,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.error
                                        )
                                    },
                                    onClick = {
                                        operationMenu.value = null
                                        removeHost.value = host.id
                                    }
                                )
                            }
                        }
                    }
                )
            }
        }
    }
    // The dialog appears only while its host is still actionable; the save click checks again, so
    // a host that started removing meanwhile is not renamed. The name is trimmed, so "  PC  " is
    // saved as "PC", and blank input such as "   " keeps save disabled.
    renameHost.value?.takeIf { actionableHost(it) != null }?.let { id ->
        AlertDialog(
            onDismissRequest = { renameHost.value = null },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("host-rename-save"),
                    onClick = {
                        actionableHost(id)?.let { onRename(it.id, renameName.value.trim()) }
                        renameHost.value = null
                    },
                    enabled = renameName.value.isNotBlank() &&
                        actionableHost(id) != null
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { renameHost.value = null }) {
                    Text("取消")
                }
            },
            title = { Text("重命名主机") },
            text = {
                OutlinedTextField(
                    value = renameName.value,
                    onValueChange = { renameName.value = it.take(64) },
                    modifier = Modifier.testTag("host-name-input"),
                    label = { Text("主机名称") },
                    singleLine = true
                )
            }
        )
    }
    // Shown only while the host is actionable. The host looked up from the current list supplies
    // the name and linked flag for the message; the click clears the dialog first and then checks
    // the host again before calling onRemove.
    removeHost.value?.takeIf { actionableHost(it) != null }?.let { id ->
        val host = hosts.find { it.id == id }
        AlertDialog(
            onDismissRequest = { removeHost.value = null },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("host-remove-confirm"),
                    onClick = {
                        removeHost.value = null
                        actionableHost(id)?.let { onRemove(it.id) }
                    },
                    enabled = actionableHost(id) != null,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { Text("移除") }
            },
            dismissButton = {
                TextButton(onClick = { removeHost.value = null }) {
                    Text("取消")
                }
            },
            title = { Text("移除主机") },
            text = {
                if (host?.linked == true) {
                    // Linked hosts get a message that also mentions dropping the pairing.
                    Text("解除与 ${host.name} 的配对并移除主机？")
                } else {
                    // Falls back to a generic phrase if the host cannot be found in the list.
                    Text("移除 ${host?.name ?: "此主机"}？")
                }
            }
        )
    }
}
