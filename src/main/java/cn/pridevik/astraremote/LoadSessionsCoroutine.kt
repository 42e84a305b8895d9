package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState

private class LoadSessionsCoroutine(
    private val actions: CloudAccountActions,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val sessions: MutableState<List<CloudLoginSession>>
) {
    /**
     * Delegates to loadSessions, which receives the loading, error and sessions states to update.
     */
    suspend operator fun invoke() {
        loadSessions(actions, loading, error, sessions)
    }
}
