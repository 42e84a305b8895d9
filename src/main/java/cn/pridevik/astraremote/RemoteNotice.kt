/*
 * Holds a notice's id, title and body, optionally tied to a thread.
 */
package cn.pridevik.astraremote

data class RemoteNotice(val id: String, val title: String, val body: String, val threadId: String?)
