package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

/**
 * Same reset again: a revision bump, then auto-follow turned off.
 */
private class FollowLatestReset3(
    private val readingRevision: MutableState<Long>,
    private val followLatest: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Each call counts as a new reading event, even when nothing else changes.
        readingRevision.value++
        followLatest.value = false
    }
}
