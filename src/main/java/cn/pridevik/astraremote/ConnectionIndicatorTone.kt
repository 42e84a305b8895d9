/*
 * The three colour tones a connection indicator can show.
 */
package cn.pridevik.astraremote

internal enum class ConnectionIndicatorTone {
    Green,
    Yellow,
    Red
}
