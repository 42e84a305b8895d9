package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

/**
 * Called when the user starts reading: stops auto-follow of the newest row.
 */
internal class FollowLatestReset(
    private val readingRevision: MutableState<Long>,
    private val followLatest: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Bumping the revision lets observers tell this reset apart from earlier ones, even when
        // followLatest was already false.
        readingRevision.value++
        followLatest.value = false
    }
}
