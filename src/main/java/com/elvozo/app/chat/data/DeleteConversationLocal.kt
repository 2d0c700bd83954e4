/*
 * Records are written before any rows are removed, and each is keyed by deletionIdentity,
 * conversation id and server id. Rows without a serverId leave no record.
 */
package com.elvozo.app.chat.data

/** Remembers server-backed messages as locally deleted, then removes the conversation's messages and the conversation. */
internal suspend fun deleteConversationLocal(before: List<MessageEntity>, repository: ChatRepository, cid: Long, deletionIdentity: Long) {
    before.forEach { row -> row.serverId?.let { repository.msgDao.rememberLocalDeletion(LocalMessageDeletionEntity(deletionIdentity, cid, it)) } }
    repository.msgDao.deleteByConversation(cid)
    repository.convDao.delete(cid)
}
