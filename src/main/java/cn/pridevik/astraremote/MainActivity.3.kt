package cn.pridevik.astraremote

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

fun isBackgroundUnrestricted(context: Context): Boolean {
    val powerManager = context.getSystemService(PowerManager::class.java)
    // getSystemService may return null, so only a non-null service that reports the exemption
    // yields true; otherwise the app is treated as restricted.
    return powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
}

fun backgroundSettingsIntent(context: Context): Intent {
    // Once the app is exempt, asking again is pointless, so this opens the general
    // battery-optimization list where the exemption can be revoked.
    return if (isBackgroundUnrestricted(context)) {
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    } else {
        // The per-app request action needs the target as a "package:<name>" URI, e.g.
        // "package:cn.pridevik.astraremote".
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    }
}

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
    // verticalScroll comes before padding, so the 20 dp inset sits inside the scrolled content and
    // moves with it rather than framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionLabel(text = "云账户")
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
        SettingText(
            title = "本机设备",
            value = state.deviceId.takeUnless(String?::isNullOrBlank) ?: "正在注册",
            icon = Icons.Outlined.PhoneAndroid
        )

        Spacer(Modifier.height(16.dp))
        SectionLabel(text = "通知")
        ListItem(
            headlineContent = { Text("常驻后台连接") },
            leadingContent = { Icon(Icons.Outlined.Sync, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = {
                Switch(state.backgroundRequested, onToggleBackground)
            }
        )
        ListItem(
            headlineContent = { Text("通知权限：${if (notificationsEnabled) "已开启" else "未开启"}") },
            leadingContent = { Icon(Icons.Outlined.Notifications, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = { Text("管理") },
            modifier = Modifier.clickable(onClick = onNotificationSettings)
        )
        // The supporting text follows the backgroundUnrestricted argument, so it refreshes only
        // when the caller passes a new value.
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
        // Reset stays disabled while either busy flag is set, so it cannot start during a running
        // operation or command.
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

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.secondary
    )
}
