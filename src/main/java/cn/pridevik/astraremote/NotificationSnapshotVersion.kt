/*
 * Records minimum scope and snapshot revisions; permits accepts a snapshot only if it meets them
 * and the latest observed revision.
 */
package cn.pridevik.astraremote

data class NotificationSnapshotVersion(
    val scope: Long = -1,
    val revision: Long = -1
) {
    fun permits(
        scopeRevision: Long,
        snapshotRevision: Long,
        observedRevision: Long
    ): Boolean {
        // A negative input always fails, so the default -1 fields accept any non-negative pair.
        if (scopeRevision < 0 || snapshotRevision < 0) return false
        return scopeRevision >= scope &&
            snapshotRevision >= revision &&
            snapshotRevision >= observedRevision
    }
}
