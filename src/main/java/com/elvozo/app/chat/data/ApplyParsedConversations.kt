/*
 * Merges conversations parsed from the server into the local store, carrying over local-only
 * fields. It then dismisses group and public conversations that the server no longer lists.
 */
package com.elvozo.app.chat.data

internal suspend fun ChatRepository.applyParsedConversations(
    parsed: List<ConversationEntity>, owner: Long, liveIds: Set<Long>,
) {
    parsed.forEach { e ->
        convDao.get(e.id)?.let { local ->  // 本地已有该会话 → 带入本地的 peerLast
            e.peerLastReadMessageId = local.peerLastReadMessageId
            e.mentionUnread = local.mentionUnread     // 带入本地的 @ 未读
            // 对端用户头像为空时沿用本地旧值
            if (e.otherUserAvatarUrl.isNullOrBlank()) e.otherUserAvatarUrl = local.otherUserAvatarUrl
            // 当前打开的会话本地未读恒为 0
            if (e.id == openConversationId) e.unreadCount = 0
        }
        convDao.upsert(e)
        // Each returned conversation has its availability restored for this owner and identity.
        convDao.restoreAvailable(owner, api.identityId, e.id)
    }
    // 服务端已不返回的群/公共会话（非店铺会话）：本地尚无状态时写入一条移除状态
    val removeType = setOf("group", "public")
    // Dismiss only when no local state exists, so an existing state is never overwritten; store
    // conversations are skipped.
    convDao.allOnce().filter { it.type in removeType && it.storeId == null && it.id !in liveIds }
        .forEach { local -> if (convDao.localState(owner, identityId = api.identityId, local.id) == null) convDao.dismiss(LocalConversationStateEntity(owner, identityId = api.identityId, local.id)) }
}
