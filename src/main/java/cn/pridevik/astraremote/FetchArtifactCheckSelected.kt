package cn.pridevik.astraremote

internal fun RemoteRepository.checkSelected(
    selected: RemoteState, generation: Long, pairId: String
) {
    // Only generation and pairing are checked; the selected state is not compared.
    check(sameLink(generation, pairId)) { "文件所属主机、会话或授权已改变" }
}
