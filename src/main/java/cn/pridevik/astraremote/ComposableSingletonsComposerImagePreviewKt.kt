package cn.pridevik.astraremote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Capture-free composable lambdas of the image preview, shared across recompositions.
object `ComposableSingletons$ComposerImagePreviewKt` {
    /**
     * The tint is fixed white, not taken from the theme, so it stays the same in light and dark
     * schemes.
     */
    internal val `lambda$1048084386`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1048084386,
        false,
        @Composable {
            Icon(Icons.Outlined.Close, "关闭图片预览", tint = Color.White)
        }) as Function2<Composer, Int, Unit>
}
