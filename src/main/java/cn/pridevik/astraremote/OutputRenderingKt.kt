package cn.pridevik.astraremote

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Code block pane with a language label, a copy button and, for JSON, token colouring
// computed off the main thread.
@Composable
private fun OutputCodePane(text: String, language: String) {
    val colors = MaterialTheme.colorScheme
    val dark = isSystemInDarkTheme()
    // Keyed on text and language, so the tokenising coroutine restarts and old work is cancelled
    // whenever either changes; until it finishes, the code is shown uncoloured.
    val tokens by produceState(
        initialValue = emptyList<JsonColorToken>(),
        text,
        language,
    ) {
        value = if (language != "json") {
            emptyList()
        } else {
            // Tokenising large JSON on the main thread could stall frames, so it runs on the
            // Default dispatcher.
            withContext(Dispatchers.Default) { jsonColorTokens(text) }
        }
    }
    // dark is a key so switching the system theme rebuilds the spans with the other palette;
    // language is not a key, but a language change also replaces tokens.
    val annotated = remember(tokens, text, dark) {
        buildAnnotatedString {
            append(text)
            if (language == "json") {
                tokens.forEach { token ->
                    val color = when (token.kind) {
                        // Each kind has a light and a dark colour picked to stay readable on its
                        // own background.
                        JsonTokenKind.KEY -> Color(if (dark) 0xFFA5C6FFL else 0xFF235BB5L)
                        JsonTokenKind.STRING -> Color(if (dark) 0xFFA3E6B8L else 0xFF20744BL)
                        JsonTokenKind.LITERAL -> Color(if (dark) 0xFFE2B7FFL else 0xFF8950B5L)
                        JsonTokenKind.NUMBER -> Color(if (dark) 0xFFFFDC91L else 0xFF9C5A20L)
                    }
                    // Tokens may still come from earlier, longer text until the new tokens arrive,
                    // so spans that run past the current text are skipped instead of breaking the
                    // string.
                    if (token.end <= length) addStyle(SpanStyle(color = color), token.start, token.end)
                }
            }
        }
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(9.dp), color = colors.surfaceVariant.copy(alpha = 0.5f)) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    language,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.secondary,
                )
                OutputCopy(text, "复制代码")
            }
            // SelectionContainer lets the user select part of the code, while the copy button
            // copies all of it.
            SelectionContainer { Text(annotated) }
        }
    }
}
