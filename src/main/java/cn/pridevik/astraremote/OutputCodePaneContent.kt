/*
 * Wraps a fixed AnnotatedString as a composable content lambda that shows it as 12sp monospaced
 * text, scrolling in both directions. Both scroll states are created with rememberScrollState
 * inside invoke, so scroll positions belong to the composition where the object is invoked, not to
 * the object.
 */
package cn.pridevik.astraremote

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because it implements a composable function type, an instance can be passed anywhere a plain
 * composable content slot is expected.
 */
internal class OutputCodePaneContent(
    private val annotated: AnnotatedString,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 380dp height cap comes before verticalScroll, which bounds the viewport. Padding
        // comes after the scroll modifiers, so it sits inside the scrolled content and its 10dp
        // bottom gap is only reached at the end.
        Text(
            text = annotated,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 380.dp)
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 19.sp,
        )
    }
}
