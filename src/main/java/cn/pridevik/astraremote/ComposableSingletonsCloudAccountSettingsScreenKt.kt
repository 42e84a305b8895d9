package cn.pridevik.astraremote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ImageSearch
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Capture-free composable lambdas of the cloud account settings screen, shared across recompositions.
object `ComposableSingletons$CloudAccountSettingsScreenKt` {
    /**
     * The number is the group key the Compose runtime uses to match this lambda between
     * compositions, so it must stay unique within the object and must not change. false marks the
     * lambda as untracked because it captures nothing that could change.
     */
    internal val `lambda$_1870425342`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1870425342,
        false,
        @Composable {
            // The description is the only accessible label this icon gets, so screen readers
            // announce the close action through it.
            Icon(Icons.Outlined.Close, "关闭设置")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$715463038`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        715463038,
        false,
        @Composable {
            // Visibility and VisibilityOff form a toggle pair; each label names the action a tap
            // performs, not the current state.
            Icon(Icons.Outlined.Visibility, "显示密码")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$288193309`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        288193309,
        false,
        @Composable {
            // Shown while the password is visible, so the label offers hiding it.
            Icon(Icons.Outlined.VisibilityOff, "隐藏密码")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_784809941`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -784809941,
        false,
        @Composable {
            // The same "已保存" wording appears in the icon label and the row label below, so
            // changing it here alone leaves the screen inconsistent.
            Text("已保存")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$1762826151`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1762826151,
        false,
        @Composable {
            // Link and KeyOff mirror the password pair for the token field, with labels naming the
            // action a tap performs.
            Icon(Icons.Outlined.Link, "显示 Token")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_541273078`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -541273078,
        false,
        @Composable {
            Icon(Icons.Outlined.KeyOff, "隐藏 Token")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$2006363014`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2006363014,
        false,
        @Composable {
            // This icon-only verify button has no other text, so this description is its only
            // spoken name.
            Icon(Icons.Outlined.ImageSearch, "验证")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_577953435`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -577953435,
        false,
        @Composable {
            // The label is kept here because this check icon stands alone, unlike the check icon
            // in the row below.
            Icon(Icons.Rounded.Check, "已保存")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_897158977`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -897158977,
        false,
        @Composable {
            // The null description means this icon adds nothing to accessibility; the surrounding
            // control must provide the spoken name.
            Icon(Icons.Rounded.Save, null)
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$1706490960`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1706490960,
        false,
        @Composable { _: RowScope ->
            Text("已保存", Modifier.padding(end = 6.dp), maxLines = 2)
            // Null here because the Text before it already names the action, and a label would
            // make it be read twice.
            Icon(Icons.Rounded.Check, null)
        }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1456012014`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1456012014,
        false,
        @Composable { _: RowScope ->
            Text("验证", Modifier.padding(end = 6.dp), maxLines = 2)
            // Null for the same reason: "验证" is already spoken from the text in this row.
            Icon(Icons.Outlined.ImageSearch, null)
        }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_436456222`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -436456222,
        false,
        @Composable { _: RowScope ->
            Text("关闭", Modifier.padding(end = 6.dp))
            // The text carries the meaning, and the 6.dp end padding on it keeps the icon from
            // touching the word.
            Icon(Icons.Outlined.Close, null)
        }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$609621713`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        609621713,
        false,
        @Composable { _: RowScope ->
            Icon(Icons.Outlined.Check, null)
            // A leading space separates the icon from the word instead of padding; removing it
            // makes them touch.
            Text(" 保存")
        }) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1514684006`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1514684006,
        false,
        @Composable {
            // Static hint text that states where the account data shown above comes from.
            Text("来自 AstrBot WebUI 当前用户资料。")
        }) as Function2<Composer, Int, Unit>
}
