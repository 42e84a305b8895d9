/*
 * Renders an AnnotatedString as scrollable monospaced text like the output pane, with a 320dp cap
 * and 11dp padding. The vertical ScrollState comes from the caller, so the caller can read or
 * drive the vertical position. The horizontal state is remembered locally. The tag goes on through
 * testTag so UI tests can find the text node.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The vertical state is held by the caller and outlives any single invoke. Instances built with
 * the same state report and share one vertical position.
 */
internal class TerminalPaneLineContent(
    private val vertical: ScrollState,
    private val tag: String,
    private val annotated: AnnotatedString,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Horizontal scrolling uses a fresh remembered state, so only the vertical axis can be
        // moved from outside.
        Text(
            text = annotated,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .verticalScroll(vertical)
                .horizontalScroll(rememberScrollState())
                .padding(start = 11.dp, end = 11.dp, bottom = 11.dp)
                .testTag(tag),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 19.sp,
        )
    }
}
