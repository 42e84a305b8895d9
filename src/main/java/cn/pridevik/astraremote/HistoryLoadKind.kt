/*
 * Which part of the history a load asks for: first, older or latest.
 */
package cn.pridevik.astraremote

enum class HistoryLoadKind { INITIAL, OLDER, LATEST }
