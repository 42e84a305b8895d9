package cn.pridevik.astraremote

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Palette roles not set here keep Material3's defaults.
 */
@Composable
fun AstraTheme(content: @Composable () -> Unit) {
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

@Composable
private fun HostApp(hostManager: HostManager, demoPlaybackRevision: Int) {
    val context = LocalContext.current
    val cloudManager = cloudAccount(context)
    val cloudState by cloudManager.state.collectAsState()
    val state by hostManager.state.collectAsState()
    // Drafts are kept per host id and remembered before the early returns, so they survive showing
    // the account screen and switching hosts.
    val drafts = remember { mutableMapOf<String, MutableState<ComposerDrafts>>() }

    if (!cloudState.authenticated) {
        CloudAccountScreen(cloudManager, cloudState)
        return
    }

    val host = hostManager.activeRepository(state.activeHostId)
    // With no active host, nothing is drawn.
    if (host == null) {
        return
    }

    // Drop the drafts of hosts that are no longer listed.
    LaunchedEffect(state.hosts.map { it.id }) {
        val activeIds = state.hosts.map { it.id }.toSet()
        // retainAll on the keys view removes the matching map entries.
        drafts.keys.retainAll(activeIds)
    }

    // key() restarts RemoteApp's remembered state whenever the active host changes, so one host's
    // UI state never carries over to another.
    key(state.activeHostId) {
        val uiState = state
        // A host seen for the first time gets an empty ComposerDrafts.
        val draft = drafts.getOrPut(state.activeHostId) { mutableStateOf(ComposerDrafts()) }
        RemoteApp(
            host,
            hostManager,
            uiState,
            draft,
            demoPlaybackRevision,
        )
    }
}
