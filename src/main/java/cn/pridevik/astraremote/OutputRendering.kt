package cn.pridevik.astraremote

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

// A composable copy button that places the given text on the clipboard when pressed.
@Composable
private fun OutputCopy(text: String, label: String, modifier: Modifier = Modifier) {
    val clipboard = LocalClipboardManager.current
    // Keyed on both clipboard and text so the click lambda is rebuilt when either changes; keying
    // on clipboard alone would keep copying the first text shown.
    val onCopy = remember(clipboard, text) {
        {
            clipboard.setText(AnnotatedString(text))
        }
    }
    IconButton(
        onClick = onCopy,
        modifier = modifier.size(32.dp),
    ) {
        // The icon is 15dp inside a 32dp button; label is its only accessibility description.
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = label,
            modifier = Modifier.size(15.dp),
        )
    }
}
