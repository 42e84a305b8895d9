/*
 * Immutable snapshot of cloud account state; defaults describe a signed-out, idle account.
 */
package cn.pridevik.astraremote

data class CloudAccountState(
    val user: CloudUser? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val revision: Long = 0L,
) {
    /**
     * Computed on each read, so it always matches whether user is set.
     */
    val authenticated: Boolean
        get() = user != null
}
