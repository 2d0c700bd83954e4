/*
 * A ChatRepository extension that handles an archive signal from a socket frame.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.net.AuthStore

/**
 * Marks the group archived only while the identity is still current, then refreshes the conversation list.
 */
internal suspend fun ChatRepository.onSocketFrameArchiveAndRefresh(archived: Boolean, metaCid: Long, identity: AuthStore.Snapshot) {
    // A non-positive metaCid or a stale identity skips archiving, but the refresh still runs.
    if (archived && metaCid > 0L && AuthStore.isCurrentIdentity(identity)) markGroupArchived(metaCid, identity)
    refreshConversations()
}
