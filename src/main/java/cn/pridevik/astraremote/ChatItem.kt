/*
 * Holds one renderable chat row. Only id, kind and text are required; every other field defaults
 * to empty or null, so a row sets only what it uses.
 */
package cn.pridevik.astraremote

/** One renderable chat row. */
data class ChatItem(
  val id: String,
  val kind: String,
  val text: String,
  val paths: List<String> = emptyList(),
  val turnId: String = "",
  val status: String = "",
  val phase: String? = null,
  val turnStatus: String = "",
  val diffs: Map<String, String> = emptyMap(),
  val images: List<HistoryImage> = emptyList(),
  val command: String? = null,
  val cwd: String? = null,
  val exitCode: Int? = null,
  val durationMs: Long? = null,
  val toolName: String? = null,
  val outputFormat: String? = null,
  val structuredOutput: String? = null,
  val outputText: String? = null,
  val toolData: ToolOutputData? = null,
  val questionReplies: List<QuestionReply> = emptyList(),
) {
  /**
   * Uses id alone when turnId is blank, otherwise "turnId:id", so equal ids in different turns
   * stay distinct. For example, turnId "t1" with id "a" gives "t1:a".
   */
  val stableKey: String
    get() = if (turnId.isBlank()) id else "$turnId:$id"
}
