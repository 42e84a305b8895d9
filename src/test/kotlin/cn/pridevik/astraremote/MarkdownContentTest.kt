/*
 * Renders MarkdownContent inside a bare ComponentActivity under Robolectric with a plain
 * Application. It checks that a table's cells and the styled inline text end up as text nodes. The
 * activity is registered with the shadow package manager first so that ActivityScenario can
 * resolve it.
 */
package cn.pridevik.astraremote

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarkdownContentTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun rendersATableAndStyledText() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity {
                // The input has a header row, an alignment row that centres the second column, one
                // row with bold text, and a paragraph with inline code.
                it.setContent { MarkdownContent("| 文件 | 状态 |\n|---|:-:|\n| a.kt | **完成** |\n\n结果见 `out.txt`") }
            }
            // Waits up to 5 s for the first cell before the other lookups.
            rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("a.kt").assertExists() }.isSuccess }
            rule.onNodeWithText("状态").assertExists()
            // The bold markers are gone, so the cell's text is just 完成.
            rule.onNodeWithText("完成").assertExists()
            // The backticks are dropped as well, so the paragraph reads as one plain string.
            rule.onNodeWithText("结果见 out.txt").assertExists()
        }
    }
}
