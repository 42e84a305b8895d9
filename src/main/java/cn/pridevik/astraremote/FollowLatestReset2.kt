package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

/**
 * Same reset as FollowLatestReset: a revision bump, then auto-follow turned off.
 */
private class FollowLatestReset2(
    private val readingRevision: MutableState<Long>,
    private val followLatest: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Revision goes up first, so observers see a new revision together with followLatest
        // false.
        readingRevision.value++
        followLatest.value = false
    }
}
