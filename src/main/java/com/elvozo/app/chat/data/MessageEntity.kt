package com.elvozo.app.chat.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 消息本地实体（含未发送的乐观消息）。
 * localId: 本地主键，仅本地使用
 * serverId: 服务器消息 ID，发送前为 null
 * clientMsgId: 客户端生成的唯一 ID
 * status: 0=发送中, 1=已发送, 2=发送失败
 * recalled: 消息是否已被撤回
 */
@Entity(tableName = "im_message")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) var localId: Long = 0,
    var serverId: Long? = null,
    val clientMsgId: String,
    val conversationId: Long,
    val senderId: Long,
    var senderName: String? = null,
    val messageType: String,
    var content: String = "",
    var localMediaPath: String? = null,
    var attachmentUrl: String? = null,
    var attachmentMeta: String? = null,
    var replyToServerId: Long? = null,
    var replyPreview: String? = null,
    var createdAt: Long,
    var status: Int = 1,
    var recalled: Boolean = false,
    var recalledBy: Long? = null,
    var recalledByName: String? = null,
    /** 已读回执：已读该消息的人数 */
    var readCount: Int = 0,
    /** @提及用户 ID 列表（JSON），null 表示无提及 */
    var mentionsJson: String? = null,
    /** 关联的卡片 ID */
    var cardRefId: Long? = null
) {
    /**
     * The constructor default for status is 1, which equals STATUS_SENT, so an optimistic message
     * must be built with STATUS_SENDING explicitly or it will read as already sent.
     */
    companion object {
        const val STATUS_SENDING = 0
        const val STATUS_SENT = 1
        const val STATUS_FAILED = 2
    }
}
