package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

/**
 * Called when the user starts reading: stops auto-follow of the newest row. The reset is a
 * revision bump, then auto-follow turned off.
 */
internal class FollowLatestReset(
    private val readingRevision: MutableState<Long>,
    private val followLatest: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Bumping the revision lets observers tell this reset apart from earlier ones, even when
        // followLatest was already false. Each call counts as a new reading event, even when
        // nothing else changes. Revision goes up first, so observers see a new revision together
        // with followLatest false.
        readingRevision.value++
        followLatest.value = false
    }
}
