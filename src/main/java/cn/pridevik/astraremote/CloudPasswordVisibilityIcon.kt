/*
 * Shows the outlined Visibility icon while the password is hidden and VisibilityOff while it is
 * visible.
 */
package cn.pridevik.astraremote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun CloudPasswordVisibilityIcon(visible: Boolean) {
    Icon(
        imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (visible) "" else "",
    )
}
