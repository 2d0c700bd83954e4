package com.elvozo.app.nativeapp

/** Session gate; each begin or cancel invalidates earlier tokens. */
class NativeTaskSession {
    private var generation = 0L
    private var active: Token? = null

    fun begin(): Token = synchronized(this) {
        // Bumping first means a token from an earlier begin fails isCurrent.
        generation += 1
        Token(generation).also { active = it }
    }

    fun cancel() = synchronized(this) {
        generation += 1
        active = null
    }

    fun isCurrent(token: Token): Boolean = synchronized(this) {
        // Token is not a data class, so this is identity; after cancel, no token matches.
        active == token && token.generation == generation
    }

    /** Returns the current generation without changing it. */
    fun currentGeneration(): Long = synchronized(this) { generation }

    class Token(val generation: Long)
}
