/*
 * Caches one chat session per signed-in account and identity, keyed as "userId:identityId", so at
 * most one identity-specific socket stays connected. Every method that touches the map is
 * synchronized. Sessions for identity 0 use ChatGraph's shared socket, which is never stopped
 * here.
 */
package com.elvozo.app.chat

import android.app.Activity
import android.content.Context
import com.elvozo.app.chat.net.AuthStore

object OperatingChatSessions {
    private val sessions = mutableMapOf<String, OperatingChatSession>()

    @Volatile
    var selectedIdentityId: Long = 0L
        private set

    @Synchronized
    fun get(ctx: Context, identityId: Long): OperatingChatSession {
        ChatGraph.ensure(ctx)
        selectedIdentityId = identityId.coerceAtLeast(0L)
        // Stops the sockets of other positive identities before the switch.
        sessions.values
            .filter { it.identityId > 0L && it.identityId != identityId }
            .forEach { it.socket.stop() }
        val key = "${AuthStore.userId()}:$identityId"
        // Even a cached session gets start() again, so the socket start and sync kick repeat on
        // every lookup.
        return sessions.getOrPut(key) { OperatingChatSession(ctx, identityId) }.also { it.start() }
    }

    /**
     * A missing "operating_identity_id" extra gives 0, the account's own session.
     */
    fun forActivity(activity: Activity): OperatingChatSession =
        get(activity, activity.intent.getLongExtra("operating_identity_id", 0L))

    @Synchronized
    fun setForeground(value: Boolean) {
        sessions.values.filter { it.identityId > 0L }.forEach { it.socket.setForeground(value) }
    }

    @Synchronized
    fun setNetworkAvailable(value: Boolean) {
        sessions.values.filter { it.identityId > 0L }.forEach { it.socket.setNetworkAvailable(value) }
    }

    @Synchronized
    fun stopAll() {
        sessions.values.filter { it.identityId > 0L }.forEach { it.socket.stop() }
        // The next get builds fresh sessions for every key.
        sessions.clear()
        selectedIdentityId = 0L
    }
}
