/*
 * Keeps per-thread composer drafts as immutable snapshots, and every change returns a new copy.
 * Each text edit bumps a shared revision and stamps it on that draft. capture freezes a draft into
 * a DraftTicket for sending, and acknowledged later clears what was sent. move and
 * acceptedNewThread re-key a draft to a thread's real id and record a redirect, so images added
 * under the old key still reach the moved draft.
 */
package cn.pridevik.astraremote

data class ComposerDrafts(
    val values: Map<String, ComposerDraft> = emptyMap(),
    val revision: Long = 0,
    val imageDestinations: Map<String, String> = emptyMap()
) {
    fun text(key: String) = values[key]?.text.orEmpty()

    fun images(key: String) = values[key]?.images.orEmpty()

    fun edit(key: String, text: String): ComposerDrafts {
        val next = revision + 1
        return copy(
            values = values + (key to (values[key] ?: ComposerDraft()).copy(text = text, revision = next)),
            revision = next
        )
    }

    // Follows moved-draft redirects to the final key; falls back to the original key on a cycle.
    fun imageDestination(key: String): String {
        var current = key
        val seen = mutableSetOf<String>()
        while (seen.add(current)) {
            current = imageDestinations[current] ?: return current
        }
        return key
    }

    fun addImages(key: String, additions: List<ComposerImage>): ComposerDrafts {
        if (additions.isEmpty()) return this
        // Redirects apply here, so after move("a", "t1"), addImages("a", x) stores x under t1.
        val destination = imageDestination(key)
        val existing = values[destination] ?: ComposerDraft()
        val added = existing.images + additions
        // This throws before the copy is made, so an over-limit addition leaves the drafts
        // unchanged.
        ComposerImagePolicy.validate(added)
        return copy(values = values + (destination to existing.copy(images = added)))
    }

    fun removeImage(key: String, id: String): ComposerDrafts {
        val existing = values[key] ?: return this
        return copy(values = values + (key to existing.copy(images = existing.images.filterNot { it.id == id })))
    }

    fun capture(key: String) = values[key]?.takeIf { it.text.isNotBlank() || it.images.isNotEmpty() }
        ?.let { DraftTicket(key, it.text, it.revision, it.images.toList()) }

    fun acknowledged(ticket: DraftTicket): ComposerDrafts {
        val current = values[ticket.threadKey] ?: return this
        // Sent images are removed by id even if the draft changed after capture.
        val sent = ticket.images.map { it.id }.toSet()
        val updated = copy(
            values = values + (ticket.threadKey to current.copy(images = current.images.filterNot { it.id in sent }))
        )
        // Text is cleared only if there was no edit since capture, so typing done while a send is
        // in flight survives.
        return if (current.revision == ticket.revision && current.text == ticket.text)
            updated.edit(ticket.threadKey, "")
        else updated
    }

    fun move(source: String, target: String): ComposerDrafts {
        // An existing target draft is never overwritten; in that case the source stays where it
        // is.
        if (source == target || target in values) return this
        val value = values[source] ?: return this
        return copy(
            values = (values - source) + (target to value),
            imageDestinations = imageDestinations + (source to target)
        )
    }

    fun acceptedNewThread(ticket: DraftTicket, threadId: String): ComposerDrafts =
        if (threadId in values) acknowledged(ticket)
        else move(ticket.threadKey, threadId).acknowledged(ticket.copy(threadKey = threadId))
}
