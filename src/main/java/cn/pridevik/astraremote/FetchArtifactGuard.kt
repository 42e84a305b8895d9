/*
 * Cancels the owning transfer job on any remote-state emission once the state no longer matches
 * the selection, generation and pair id captured at construction.
 */
package cn.pridevik.astraremote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * 文件所属主机、会话或授权改变时取消传输。
 */
internal class FetchArtifactGuard(
    private val owner: Job,
    private val repository: RemoteRepository,
    private val selected: RemoteState,
    private val generation: Long,
    private val pairId: String,
) : FlowCollector<RemoteState> {
    override suspend fun emit(value: RemoteState) {
        if (!repository.stillSelected(selected, generation, pairId)) {
            owner.cancel(CancellationException("文件所属主机、会话或授权已改变"))
        }
    }
}
