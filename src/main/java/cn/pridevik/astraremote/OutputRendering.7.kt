package cn.pridevik.astraremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ToolOutputContent(
    item: ChatItem,
    data: ToolOutputData,
    modifier: Modifier = Modifier,
    onBlockClick: (String) -> Unit = {},
    onRawToggle: () -> Unit = {},
) {
    // Parsing runs on Dispatchers.Default to keep the main thread free, and the state holds an
    // empty list until it finishes, so every section stays hidden for that first frame.
    val arguments =
        produceState(emptyList<DesktopOutputBlock>(), data.arguments) {
            value =
                data.arguments?.let { arguments ->
                    withContext(Dispatchers.Default) {
                        argumentsToBlocks(arguments)
                    }
                }.orEmpty()
        }
    // The result is keyed on both the text and resultFormat, so a change of format alone rebuilds
    // the blocks even when the text is unchanged.
    val result =
        produceState(
            emptyList<DesktopOutputBlock>(),
            data.result,
            data.resultFormat,
        ) {
            value =
                data.result?.let { result ->
                    withContext(Dispatchers.Default) {
                        resultToBlocks(result, data)
                    }
                }.orEmpty()
        }
    val error =
        produceState(emptyList<DesktopOutputBlock>(), data.error) {
            value =
                data.error?.let { error ->
                    withContext(Dispatchers.Default) {
                        errorToBlocks(error)
                    }
                }.orEmpty()
        }
    // Keying on stableKey keeps the raw toggle across recomposition and saved state, and resets it
    // when the composable is reused for another item.
    val rawExpanded =
        rememberSaveable(item.stableKey) { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth().testTag("tool_output:${item.stableKey}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val statusColor =
            when {
                data.failed -> MaterialTheme.colorScheme.error
                // A nonzero exit code colors the status as an error even when failed is false. A
                // null exit code never does.
                data.exitCode != null && data.exitCode != 0 ->
                    MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.secondary
            }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                toolOutputStatus(item, data),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = statusColor,
            )
            // Durations of a second or more show seconds with one truncated tenth, not rounded;
            // for example 1_250 becomes "1.2 s" and 999 stays "999 ms".
            data.durationMs?.let {
                Text(
                    if (it >= 1_000) "${it / 1_000}.${it % 1_000 / 100} s" else "$it ms",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (result.value.isNotEmpty()) {
                // The copied text joins the rendered blocks with blank lines, so it can differ
                // from the raw payload.
                OutputCopy(result.value.joinToString("\n\n") { it.text }, "复制工具结果")
            }
        }
        if (arguments.value.isNotEmpty()) {
            Text(
                "调用参数",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            OutputBlocks(arguments.value, onBlockClick)
        }
        if (error.value.isNotEmpty()) {
            Text(
                "错误",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
            )
            OutputBlocks(error.value, onBlockClick)
        }
        if (result.value.isNotEmpty()) {
            Text(
                "结果",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            OutputBlocks(result.value, onBlockClick)
        } else if (data.result == null && data.error == null) {
            Text(
                if (toolOutputStatus(item, data) == "执行中") "等待结果…" else "未返回内容",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (data.raw.isNotBlank()) {
            TextButton(
                onClick = {
                    onRawToggle()
                    rawExpanded.value = !rawExpanded.value
                },
                modifier =
                    Modifier.semantics {
                        contentDescription =
                            if (rawExpanded.value) {
                                "收起原始详情"
                            } else {
                                "展开原始详情"
                            }
                    },
            ) { Text(if (rawExpanded.value) "收起原始详情" else "原始详情") }
            DisclosureContent(expanded = rawExpanded.value) {
                Box(
                    modifier = Modifier.testTag("tool_raw:${item.stableKey}"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    OutputCodePane(
                        text = data.raw,
                        language =
                            if (data.raw.trimStart().startsWith("{") ||
                                data.raw.trimStart().startsWith(
                                    "[",
                                )
                            ) {
                                "json"
                            } else {
                                ""
                            },
                    )
                }
            }
        }
    }
}
