/*
 * Wraps the repository's poll-loop launch as a function that returns the started Job.
 */
package cn.pridevik.astraremote

import kotlinx.coroutines.Job

internal class LoopOwnerPollLoop(private val receiver: RemoteRepository) : () -> Job {
    override fun invoke(): Job = receiver.launchPollLoop()
}
