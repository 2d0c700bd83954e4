package com.elvozo.app.chat.data

/**
 * Binds an async reception response to both the requested conversation and user.
 *
 * A generation counter also invalidates older requests for the same conversation.
 */
class StoreReceptionGuard {
    data class Token(
        val conversationId: Long,
        val userId: Long,
        val generation: Long,
    )

    private var generation = 0L
    private var current: Token? = null

    fun bind(conversationId: Long, userId: Long): Token {
        require(conversationId > 0L && userId > 0L)
        generation += 1L
        return Token(conversationId, userId, generation).also { current = it }
    }

    fun token(): Token? = current

    fun clear() {
        // Also bumped here, so tokens issued before clear never match a later bind.
        generation += 1L
        current = null
    }

    fun accepts(token: Token, userId: Long): Boolean {
        // Data-class equality checks all three fields, so an older token for the same conversation
        // and user still fails on generation.
        return current == token && token.userId == userId
    }
}
