/*
 * A sealed set of parsed Markdown blocks. Quote and ListBlock hold nested blocks, so blocks form
 * trees, and a when over them is checked exhaustively.
 */
package cn.pridevik.astraremote

internal sealed interface MarkdownBlock {
  data class Prose(val runs:List<MarkdownRun>,val heading:Int=0):MarkdownBlock
  data class CodeBlock(val text:String,val language:String):MarkdownBlock
  data class Quote(val blocks:List<MarkdownBlock>):MarkdownBlock
  data class ListBlock(val items:List<List<MarkdownBlock>>,val start:Int?):MarkdownBlock
  data class Table(val rows:List<List<MarkdownCell>>):MarkdownBlock
  data object Rule:MarkdownBlock
  data class Plain(val text:String):MarkdownBlock
}
