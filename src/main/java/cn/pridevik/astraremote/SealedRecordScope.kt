/*
 * Holds the two strings preferences and aad, compared by value as a data class.
 */
package cn.pridevik.astraremote

data class SealedRecordScope(val preferences: String, val aad: String)
