/*
 * Numbers connections so that only the newest, still-authorized one is accepted.
 */
package com.elvozo.app.chat.net

class NativePresenceConnectionGuard {
    private var generation = 0L
    private var auth: String? = null

    @Synchronized
    fun begin(auth: String): Long {
        require(auth.isNotBlank())
        this.auth = auth
        generation += 1
        return generation
    }

    @Synchronized
    fun invalidate() {
        generation += 1
        auth = null
    }

    /**
     * Matches only the latest generation with the same auth; after invalidate, auth is null, so
     * every check fails.
     */
    @Synchronized
    fun accepts(generation: Long, currentAuth: String?): Boolean =
        this.generation == generation && auth?.let { it == currentAuth } == true
}
