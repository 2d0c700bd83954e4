package com.elvozo.app.chat.data

import androidx.room.Entity

/** 用户本机归档/删除会话状态。 */
@Entity(tableName = "im_local_conversation_state", primaryKeys = ["accountId", "identityId", "conversationId"])
data class LocalConversationStateEntity(
    val accountId: Long,
    val identityId: Long,
    val conversationId: Long,
    val archived: Boolean = false,
    val dismissed: Boolean = false,
)
