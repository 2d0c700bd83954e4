/*
 * Reports whether a signal's ticketId and handoffVersion pair is new for the current identity
 * revision, forgetting every stored pair when the revision changes or clear runs.
 */
package com.elvozo.app.chat.data

internal class NativeHandoffAlertDeduplicator {
    private var identityRevision = -1L
    private val seen = linkedSetOf<Pair<Long, Long>>()

    @Synchronized
    fun firstForIdentity(revision: Long, signal: NativeHandoffAlertData.Signal): Boolean {
        if (revision != identityRevision) {
            identityRevision = revision
            seen.clear()
        }
        val added = seen.add(signal.ticketId to signal.handoffVersion)
        // linkedSetOf keeps insertion order, so this evicts the oldest pair once over 100; an
        // evicted pair would count as new again.
        if (seen.size > 100) seen.remove(seen.first())
        return added
    }

    @Synchronized
    fun clear() {
        identityRevision = -1L
        seen.clear()
    }
}
