package cn.pridevik.astraremote

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PairingScreen(
    state: RemoteState,
    onConnect: () -> Unit,
    onAction: () -> Unit,
) {
    // Read once per composition. When motion is disabled, the pairing banner shows only its label
    // and no spinner.
    val motionEnabled = appMotionEnabled()
    // Scrolling is applied before padding, so the padding scrolls with the content. This keeps the
    // fixed-height stack usable on short screens.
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
        // The fade-out runs for 140 ms while the shrink uses the default tween, so the banner
        // turns transparent before it finishes collapsing.
        AnimatedVisibility(
            visible = state.pairing,
            enter = fadeIn(animationSpec = AppMotion.tween()) +
                expandVertically(animationSpec = AppMotion.tween()),
            exit = fadeOut(animationSpec = AppMotion.tween(140)) +
                shrinkVertically(animationSpec = AppMotion.tween()),
        ) {
            // Padding comes before clip, so the top gap stays outside the rounded bar. Clip comes
            // before background, so the gradient is cut to the AppShapes.medium corners.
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
                // AnimatedVisibility keeps this row composed during its exit animation. The extra
                // state.pairing check removes the spinner as soon as pairing ends, so only the
                // label fades out.
                if (motionEnabled && state.pairing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.background,
                        strokeWidth = 2.dp,
                    )
                }
                // The two leading spaces are the only gap between the spinner and the label. They
                // remain even when the spinner is hidden.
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
            // The icon tracks state.connected only, while the text beside it shows whatever
            // statusText holds.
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
private fun WelcomeScreen(onWelcomePrompt: (String) -> Unit) {
    // This column is centred vertically and does not scroll.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        BrandMark(46)
        Spacer(Modifier.height(25.dp))
        Text("今天要推进什么？", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(26.dp))
        // Each button passes its own full prompt string to onWelcomePrompt, even when the label
        // below is ellipsized to one line.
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
