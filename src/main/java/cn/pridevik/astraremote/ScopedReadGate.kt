/*
 * Lets one read run per scope: begin returns null while the same scope is active, otherwise a new
 * ticket, and finish clears only the matching ticket.
 */
package cn.pridevik.astraremote

class ScopedReadGate {
    private var active: Pair<Any, Long>? = null
    private var serial = 0L
    @Synchronized fun begin(scope: Any): Long? {
        if (active?.first == scope) return null
        serial += 1
        return serial.also { active = scope to it }
    }
    @Synchronized fun finish(ticket: Long) { if (active?.second == ticket) active = null }
    @Synchronized fun clear() { active = null }
}
