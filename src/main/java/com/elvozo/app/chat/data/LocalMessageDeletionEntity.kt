/*
 * A Room row marking one server message as deleted on this device for an identity. The composite
 * key prevents duplicate marks.
 */
package com.elvozo.app.chat.data

import androidx.room.Entity

/** 登录身份在本机删除的消息记录。 */
@Entity(
    tableName = "im_local_message_deletion",
    primaryKeys = ["identityId", "conversationId", "serverId"],
)
data class LocalMessageDeletionEntity(
    val identityId: Long,
    val conversationId: Long,
    val serverId: Long,
)
