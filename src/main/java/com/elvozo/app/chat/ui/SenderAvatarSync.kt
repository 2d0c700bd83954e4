/*
 * Runs a polling loop that refreshes avatars for the senders of on-screen messages and then
 * redraws the bubbles.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.net.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Every 30 seconds, re-requests avatars of the visible senders while the identity stays the same. */
internal suspend fun ChatActivity.syncSenderAvatars(
    scope: CoroutineScope,
    syncIdentity: Long,
    syncActor: Long,
) {
    while (scope.isActive) {
        delay(30_000)
        // Ends the whole loop, not just this pass, once either captured value stops matching.
        if (syncIdentity != AuthStore.identityRevision() || syncActor != graph.identityId) return
        // Emptying senderAvatarFresh first means no earlier entry survives into this pass;
        // distinct() sends one request per sender however many visible messages they have.
        senderAvatarFresh.clear()
        adapter.visibleMessages(recycler)
            .map { it.senderId }.distinct()
            .forEach { senderId -> requestSenderAvatar(senderId) }
        refreshBubbleAppearance()
    }
}
