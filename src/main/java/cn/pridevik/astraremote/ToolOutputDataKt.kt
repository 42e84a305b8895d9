@file:JvmName("ToolOutputDataKt")

package cn.pridevik.astraremote

internal fun toolOutputStatus(item: ChatItem, data: ToolOutputData) = when {
    // Failure takes priority over any status or exit code.
    data.failed -> "失败"
    item.status in setOf("inProgress", "running", "pending", "started") -> "执行中"
    // An exit code outranks the completed and interrupted labels.
    data.exitCode != null -> "退出代码 ${data.exitCode}"
    item.status == "completed" -> "已完成"
    item.status in setOf("interrupted", "cancelled") -> "已中断"
    else -> ""
}
