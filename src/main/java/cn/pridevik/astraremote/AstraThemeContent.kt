/*
 * Wraps the given composable content in ProvideAppMotion, so it renders inside that provider.
 */
package cn.pridevik.astraremote

import androidx.compose.runtime.Composable

@Composable
internal fun astraThemeContent(content: @Composable () -> Unit) {
  ProvideAppMotion {
    content()
  }
}
