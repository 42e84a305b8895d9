package cn.pridevik.astraremote

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Capture-free composable lambdas of the conversation drawer, shared across recompositions.
object `ComposableSingletons$ConversationDrawerKt` {
    /**
     * The LazyItemScope receiver is required because animateItem exists only on that scope.
     */
    internal val `lambda$1852213706`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        1852213706,
        false,
        @Composable { item: LazyItemScope ->
            Row(
                modifier = with(item) {
                    // with(item) brings animateItem into reach. The padding comes before it, so
                    // the animated bounds include the spacing. The test tag is added after
                    // animateItem so tests can find the pinned header by "conversation-pinned".
                    Modifier.fillMaxWidth()
                        .padding(start = 24.dp, top = 10.dp, end = 20.dp, bottom = 8.dp)
                        .animateItem(AppMotion.tween(140), AppMotion.settle(), null)
                }.testTag("conversation-pinned"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Null description, since the "置顶" text beside the icon already says what it
                // means.
                Icon(Icons.Outlined.PushPin, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.secondary)
                // Secondary colour and labelMedium match the "项目" header, so both section titles
                // look alike.
                Text("置顶", Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
            }
        }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Here animateItem comes first and padding after, the reverse of the pinned header, so the
     * spacing sits inside the animated item.
     */
    internal val `lambda$_637349389`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -637349389,
        false,
        @Composable { item: LazyItemScope ->
            Text(
                "项目",
                with(item) { Modifier.animateItem(AppMotion.tween(140), AppMotion.settle(), null) }
                    .padding(start = 24.dp, top = 14.dp, end = 20.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium
            )
        }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Bare 18.dp pin icon with no description; the control holding it must supply its own label.
     */
    internal val `lambda$_1131954766`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1131954766,
        false,
        @Composable {
            Icon(Icons.Outlined.PushPin, null, Modifier.size(18.dp))
        }) as Function2<Composer, Int, Unit>
}
