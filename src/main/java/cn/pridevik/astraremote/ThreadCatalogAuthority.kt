/*
 * Value grouping a transport Long, nullable pairId and epoch, and roots.
 */
package cn.pridevik.astraremote

data class ThreadCatalogAuthority(
    val transport: Long,
    val pairId: String?,
    val epoch: String?,
    val roots: List<String>
)
