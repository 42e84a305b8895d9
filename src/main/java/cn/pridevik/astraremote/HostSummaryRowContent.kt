package cn.pridevik.astraremote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One host row in the host list: tapping the main area dismisses the sheet and selects the host,
 * and the trailing button opens this host's action menu. A single shared menuHostId means at most
 * one row's menu is open at a time.
 */
private class HostSummaryRowContent(
    private val summary: HostSummary,
    private val actionsEnabled: Boolean,
    private val menuHostId: MutableState<String?>,
    private val dismissal: MotionSheetDismissal,
    private val onSelect: (String) -> Unit,
    private val activeHostId: String,
    private val currentHosts: State<List<HostSummary>>,
    private val currentClosing: State<Boolean>,
    private val onEnabled: (String, Boolean) -> Unit,
    private val name: MutableState<String>,
    private val renameId: MutableState<String>,
    private val removeId: MutableState<String>
) {
    /**
     * Built once per instance, so the same lambda reaches clickable on every composition.
     */
    private val dismissAndSelect: () -> Unit = {
        dismissAndSelect(dismissal, menuHostId, onSelect, summary)
    }
    private val clearMenuIfActive: () -> Unit = {
        clearMenuIfActive(summary, menuHostId)
    }

    // Closes any open menu, then reports the selection once the sheet has been dismissed.
    private fun dismissAndSelect(
        dismissal: MotionSheetDismissal,
        menuHostId: MutableState<String?>,
        onSelect: (String) -> Unit,
        summary: HostSummary
    ) {
        // The menu is cleared before the close starts so it cannot stay open while the sheet
        // animates away. onSelect only runs in the callback passed to close.
        menuHostId.value = null
        dismissal.close { onSelect(summary.id) }
    }

    // Only clears the menu if it still belongs to this host.
    private fun clearMenuIfActive(summary: HostSummary, menuHostId: MutableState<String?>) {
        // Another row may have claimed menuHostId since this menu opened. Clearing it
        // unconditionally would close that other row's menu.
        if (menuHostId.value == summary.id) {
            menuHostId.value = null
        }
    }

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets this area take all width left over by the 48dp menu button. The 48dp
            // minimum height keeps the tap target at least as tall as that button.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("host-open:${summary.id}")
                    .clickable(
                        enabled = actionsEnabled,
                        onClick = dismissAndSelect
                    )
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.Computer,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.width(10.dp))
                HostStatusLight(summary)
                Spacer(Modifier.width(8.dp))
                Text(
                    summary.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The check mark appears only on the row whose id equals activeHostId.
                if (summary.id == activeHostId) {
                    Icon(
                        Icons.Outlined.Check,
                        contentDescription = "当前主机",
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            Box {
                // Opening this row's menu takes over menuHostId from whichever row held it.
                IconButton(
                    onClick = { menuHostId.value = summary.id },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("host-more:${summary.id}"),
                    enabled = actionsEnabled
                ) {
                    HostMoreIcon(summary)
                }
                // Expanded only while this row owns menuHostId and actions are enabled. Disabling
                // actions hides an open menu without clearing menuHostId, so it shows again if
                // actions are re-enabled.
                DropdownMenu(
                    expanded = menuHostId.value == summary.id && actionsEnabled,
                    onDismissRequest = clearMenuIfActive,
                    modifier = Modifier.widthIn(min = 220.dp)
                ) {
                    HostMenuContent(
                        summary = summary,
                        menuHostId = menuHostId,
                        currentHosts = currentHosts,
                        currentClosing = currentClosing,
                        onEnabled = onEnabled,
                        actionsEnabled = actionsEnabled,
                        name = name,
                        renameId = renameId,
                        removeId = removeId
                    )
                }
            }
        }
    }
}
