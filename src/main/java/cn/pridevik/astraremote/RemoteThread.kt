/*
 * One catalog conversation row: its id, display title and working directory.
 */
package cn.pridevik.astraremote

data class RemoteThread(val id: String, val title: String, val cwd: String)
