/*
 * Tracks one thread subscription as an immutable state machine. While pending, receive buffers
 * events; snapshot then fixes the epoch and revision and replays that epoch's buffered events
 * through receive; failed drops the buffer. Each call returns a new copy inside a WatchTransition
 * with the events to apply.
 */
package cn.pridevik.astraremote

data class WatchSession(
    val threadId: String,
    val subscriptionId: String,
    val historyGeneration: Long,
    val connectionEpoch: String? = null,
    val revision: Long = -1L,
    val pending: Boolean = true,
    val ready: Boolean = false,
    val canControl: Boolean = false,
    val buffered: List<WatchEvent> = emptyList(),
    val bufferedChars: Int = 0,
    val overflowed: Boolean = false,
    val canonicalItemKeys: Set<String> = emptySet(),
    val canonicalTurnIds: Set<String> = emptySet(),
) {
    fun receive(event: WatchEvent): WatchTransition {
        if (event.subscriptionId != subscriptionId) return WatchTransition(this)
        val eventThreadId = event.params.optString("threadId")
        if (eventThreadId.isNotBlank() && eventThreadId != threadId) {
            return WatchTransition(this)
        }
        // While waiting for the snapshot, events are buffered for replay up to a size limit.
        if (pending) {
            // The size counted is the length of the params JSON text, not of the whole event.
            val size = event.params.toString().length
            // Subtracting from the limit instead of adding to bufferedChars keeps the sum from
            // overflowing Int. For example, with 1,048,000 chars buffered only 576 remain, so a
            // 600-char event is refused. Once overflowed is set, snapshot throws.
            if (
                buffered.size >= MAX_BUFFERED_EVENTS ||
                size > MAX_BUFFERED_EVENT_CHARS - bufferedChars
            ) {
                return WatchTransition(copy(overflowed = true))
            }
            return WatchTransition(
                copy(
                    buffered = buffered + event,
                    bufferedChars = bufferedChars + size,
                ),
            )
        }
        // After a snapshot, only events with the same epoch and a strictly higher revision pass,
        // so duplicates and stale events are dropped. A failed session is not ready and drops
        // everything.
        if (
            !ready || event.connectionEpoch != connectionEpoch ||
            event.revision <= revision
        ) {
            return WatchTransition(this)
        }
        return WatchTransition(copy(revision = event.revision), listOf(event))
    }

    fun snapshot(epoch: String, throughRevision: Long, control: Boolean): WatchTransition {
        require(epoch.isNotBlank() && throughRevision >= 0L) { "电脑返回了无效的共享会话状态" }
        require(!overflowed) { "会话同步缓冲已满，请重新打开会话" }
        var current = copy(
            connectionEpoch = epoch,
            revision = throughRevision,
            pending = false,
            ready = true,
            canControl = control,
            buffered = emptyList(),
            bufferedChars = 0,
        )
        val replay = mutableListOf<WatchEvent>()
        // Sorting lets receive accept each newer revision once: buffered 7, 5, 9 with
        // throughRevision 6 replays 7 then 9 and drops 5.
        buffered.filter { it.connectionEpoch == epoch }.sortedBy {
            it.revision
        }.forEach { event ->
            val transition = current.receive(event)
            current = transition.session
            replay += transition.accepted
        }
        return WatchTransition(current, replay)
    }

    fun failed(): WatchSession =
        copy(pending = false, ready = false, canControl = false, buffered = emptyList(), bufferedChars = 0)

    private companion object {
        const val MAX_BUFFERED_EVENTS = 128
        const val MAX_BUFFERED_EVENT_CHARS = 1_048_576
    }
}
