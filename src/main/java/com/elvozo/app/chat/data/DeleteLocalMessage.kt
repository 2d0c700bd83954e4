/*
 * Records the row's server id under deletionIdentity and its conversation, then deletes by the
 * caller-supplied localId.
 */
package com.elvozo.app.chat.data

/** Remember only serverId-backed messages. */
internal suspend fun deleteLocalMessage(row: MessageEntity, repository: ChatRepository, localId: Long, deletionIdentity: Long) {
    row.serverId?.let { repository.msgDao.rememberLocalDeletion(LocalMessageDeletionEntity(deletionIdentity, row.conversationId, it)) }
    repository.msgDao.deleteByLocalId(localId)
}
