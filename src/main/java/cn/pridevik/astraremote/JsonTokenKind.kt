/*
 * The four categories JsonOutputSyntax assigns, one for each regex group.
 */
package cn.pridevik.astraremote

enum class JsonTokenKind { KEY, STRING, LITERAL, NUMBER }
