/*
 * Holds account details, where only the account type is required.
 */
package cn.pridevik.astraremote

data class DesktopAccountInfo(
    val type: String,
    val email: String? = null,
    val planType: String? = null,
    val accountId: String? = null,
)
