/*
 * Admits one command at a time: acquire returns a new, increasing ticket, or null while one is
 * active, and only the holder's ticket can release it.
 */
package cn.pridevik.astraremote

class CommandGate {
    private var active: Long? = null
    private var sequence = 0L

    @Synchronized fun acquire(): Long? {
        if (active != null) return null
        val next = ++sequence
        active = next
        return next
    }

    @Synchronized fun release(ticket: Long): Boolean {
        if (active != ticket) return false
        active = null
        return true
    }

    @Synchronized fun busy() = active != null
}
