package cn.pridevik.astraremote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Refreshes the reading from the current provider once per second until cancelled.
internal suspend fun rememberConnectionReadingLoop(
    currentProvider: State<() -> HostConnectionMetadata>,
    reading: MutableState<ConnectionReading>
) {
    // Ends only when the calling coroutine is cancelled, which delay observes.
    while (true) {
        // Reads through the State each tick, so a swapped provider takes effect without restarting
        // the loop.
        reading.value = readConnection(currentProvider)
        delay(1_000L)
    }
}
