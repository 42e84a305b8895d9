/*
 * Lists the three account states that a snapshot can report.
 */
package cn.pridevik.astraremote

enum class DesktopAccountState {
    Ready,
    Unavailable,
    SignedOut,
}
