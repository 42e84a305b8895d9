/*
 * Tracks notification signals for a set of threads as an immutable value, where every method
 * returns a new copy that the caller must keep. begin puts the stream into pending mode, where
 * receive buffers signals. snapshot then builds a ready baseline at a server revision and replays
 * the buffer through receive. recoverAfterFailure reuses an earlier ready state on the same epoch,
 * or otherwise falls back to pending. Once ready, receive emits a signal only when its epoch
 * matches and its revision is not older than the snapshot floor or that thread's latest revision,
 * skipping keys already seen at an equal revision.
 */
package cn.pridevik.astraremote

/**
 * Limits both the pending buffer and the number of keys remembered per thread at one revision.
 */
private const val MAX_BUFFERED_SIGNALS = 256

data class NotificationStream(
    val threadIds: Set<String> = emptySet(),
    val epoch: String? = null,
    val revision: Long = -1L,
    val pending: Boolean = false,
    val buffered: List<NotificationSignal> = emptyList(),
    val overflowed: Boolean = false,
    val snapshotFloor: Long = -1L,
    val threadRevisions: Map<String, Long> = emptyMap(),
    val seenAtRevision: Map<String, Set<String>> = emptyMap(),
    val awaitingThreadIds: Set<String> = emptySet(),
    val overflowRevision: Long = -1L
) {
    /**
     * Overflow state survives only when the epoch is unchanged, so a later snapshot on the same
     * connection must still reach overflowRevision. Buffered signals for dropped threads or
     * another epoch are discarded, and a null epoch keeps signals from all epochs.
     */
    fun begin(ids: Set<String>, connectionEpoch: String? = epoch): NotificationStream {
        val sameEpoch = connectionEpoch == epoch
        return copy(
            threadIds = ids,
            epoch = connectionEpoch,
            pending = true,
            buffered = buffered.filter {
                it.threadId in ids && (connectionEpoch == null || it.epoch == connectionEpoch)
            },
            overflowed = sameEpoch && overflowed,
            awaitingThreadIds = emptySet(),
            overflowRevision = if (sameEpoch) overflowRevision else -1L
        )
    }

    fun receive(signal: NotificationSignal): Pair<NotificationStream, List<NotificationSignal>> {
        // Signals for threads that are neither subscribed nor awaiting are ignored in every mode.
        if (signal.threadId !in threadIds && signal.threadId !in awaitingThreadIds) {
            return this to emptyList()
        }
        if (!pending && signal.threadId !in awaitingThreadIds) {
            val currentRevision = threadRevisions[signal.threadId] ?: snapshotFloor
            // Example: with snapshotFloor 10 and a thread revision of 12, revisions 10 and 11 are
            // dropped. Revision 12 passes only with an unseen key, and 13 passes and starts a
            // fresh seen set.
            if (signal.epoch != epoch || signal.revision <= snapshotFloor || signal.revision < currentRevision) {
                return this to emptyList()
            }
            if (signal.revision == currentRevision && signal.key in seenAtRevision[signal.threadId].orEmpty()) {
                return this to emptyList()
            }
            val seen = if (signal.revision == currentRevision) {
                seenAtRevision[signal.threadId].orEmpty() + signal.key
            } else {
                setOf(signal.key)
            }
            return copy(
                revision = maxOf(revision, signal.revision),
                threadRevisions = threadRevisions + (signal.threadId to signal.revision),
                seenAtRevision = seenAtRevision + (signal.threadId to seen.takeLastBounded())
            ) to listOf(signal)
        }
        // While pending, or while the thread is awaiting, signals are buffered instead of emitted,
        // and a null epoch accepts signals from any epoch.
        if (epoch != null && signal.epoch != epoch) return this to emptyList()
        if (buffered.any { it.epoch == signal.epoch && it.revision == signal.revision && it.key == signal.key }) {
            return this to emptyList()
        }
        // When the buffer is full, the signal is dropped but its revision is recorded, so snapshot
        // rejects any throughRevision that does not cover it.
        if (buffered.size >= MAX_BUFFERED_SIGNALS) {
            return copy(
                overflowed = true,
                overflowRevision = maxOf(overflowRevision, signal.revision)
            ) to emptyList()
        }
        return copy(buffered = buffered + signal) to emptyList()
    }

    fun snapshot(
        ids: Set<String>,
        connectionEpoch: String,
        throughRevision: Long
    ): Pair<NotificationStream, List<NotificationSignal>> {
        // Fails with a resync message if the epoch is blank, the revision is negative, or an
        // overflow went past throughRevision.
        require(
            connectionEpoch.isNotBlank() &&
                throughRevision >= 0L &&
                (
                    !overflowed || (overflowRevision >= 0L && throughRevision >= overflowRevision)
                    )
        ) {
            "提醒状态需要重新同步"
        }
        val baseline = NotificationStream(
            threadIds = ids,
            epoch = connectionEpoch,
            revision = throughRevision,
            snapshotFloor = throughRevision
        )
        // Replaying in ascending revision through a non-pending baseline drops signals at or below
        // throughRevision and emits each later one once.
        return buffered
            .filter { it.threadId in ids && it.epoch == connectionEpoch }
            .sortedBy { it.revision }
            .fold(baseline to emptyList<NotificationSignal>()) { (stream, emitted), signal ->
                val (updated, replay) = stream.receive(signal)
                updated to (emitted + replay)
            }
    }

    fun recoverAfterFailure(
        previousReady: NotificationStream?,
        connectionEpoch: String?
    ): Pair<NotificationStream, List<NotificationSignal>> {
        val requestedIds = threadIds + awaitingThreadIds
        val pendingSignals = buffered.filter {
            it.threadId in requestedIds && (connectionEpoch == null || it.epoch == connectionEpoch)
        }
        // Without a non-pending previous state on the same non-null epoch, the stream returns to
        // pending with all requested threads and the matching buffered signals.
        val reusablePrevious = previousReady
            ?.takeIf { !it.pending && connectionEpoch != null && it.epoch == connectionEpoch }
            ?: return copy(
                threadIds = requestedIds,
                epoch = connectionEpoch,
                pending = true,
                buffered = pendingSignals,
                awaitingThreadIds = emptySet()
            ) to emptyList()
        // Only threads that the previous ready state already covered stay confirmed, and its
        // buffer and overflow are cleared before replay.
        val confirmed = reusablePrevious.copy(
            threadIds = reusablePrevious.threadIds.intersect(requestedIds),
            buffered = emptyList(),
            overflowed = false,
            awaitingThreadIds = emptySet(),
            overflowRevision = -1L
        )
        val (withReplay, emitted) = pendingSignals
            .filter { it.threadId in confirmed.threadIds }
            .sortedBy { it.revision }
            .fold(confirmed to emptyList<NotificationSignal>()) { (stream, replay), signal ->
                val (updated, signals) = stream.receive(signal)
                updated to (replay + signals)
            }
        // Uncovered threads become awaiting, so receive keeps buffering their signals, and the
        // current overflow flags are carried over.
        val missing = requestedIds - withReplay.threadIds
        return withReplay.copy(
            buffered = pendingSignals.filterNot { it.threadId in withReplay.threadIds },
            overflowed = overflowed,
            awaitingThreadIds = missing,
            overflowRevision = overflowRevision
        ) to emitted
    }
}

/**
 * True only when the signature matches and the stream is non-pending on the same non-null epoch.
 */
internal fun notificationSubscriptionReady(
    stream: NotificationStream,
    connectionEpoch: String?,
    signatureMatches: Boolean
): Boolean = signatureMatches &&
    connectionEpoch != null &&
    stream.epoch == connectionEpoch &&
    !stream.pending

/**
 * The set from + keeps insertion order, so trimming keeps the most recently added keys.
 */
private fun Set<String>.takeLastBounded(): Set<String> =
    if (size <= MAX_BUFFERED_SIGNALS) this else toList().takeLast(MAX_BUFFERED_SIGNALS).toSet()
