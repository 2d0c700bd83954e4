/*
 * Rewrites an existing im_message row from a MessageEntity with UPDATE OR ABORT, which Room
 * prepares from createQuery and fills through bind for each entity. Placeholders 1 to 21 set every
 * column in the same order as the insert adapter. Placeholder 22 selects the row by localId, so
 * the whole row is replaced rather than merged. A constraint violation aborts the statement.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ABSTRACT_CALLABLE_MEMBER_CALL_IN_CONSTRUCTOR", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageUpdateAdapter : EntityDeleteOrUpdateAdapter<MessageEntity>() {
  /**
   * Unlike the insert, localId has no nullif wrapper here, so 0 is written and matched literally.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `im_message` SET `localId` = ?,`serverId` = ?,`clientMsgId` = ?,`conversationId` = ?,`senderId` = ?,`senderName` = ?,`messageType` = ?,`content` = ?,`localMediaPath` = ?,`attachmentUrl` = ?,`attachmentMeta` = ?,`replyToServerId` = ?,`replyPreview` = ?,`createdAt` = ?,`status` = ?,`recalled` = ?,`recalledBy` = ?,`recalledByName` = ?,`readCount` = ?,`mentionsJson` = ?,`cardRefId` = ? WHERE `localId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindLong(1, entity.localId)
    val _tmpServerId: Long? = entity.serverId
    if (_tmpServerId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpServerId)
    }
    // clientMsgId is bound without a null check, so the property must hold text.
    statement.bindText(3, entity.clientMsgId)
    statement.bindLong(4, entity.conversationId)
    statement.bindLong(5, entity.senderId)
    val _tmpSenderName: String? = entity.senderName
    if (_tmpSenderName == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpSenderName)
    }
    statement.bindText(7, entity.messageType)
    statement.bindText(8, entity.content)
    val _tmpLocalMediaPath: String? = entity.localMediaPath
    if (_tmpLocalMediaPath == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpLocalMediaPath)
    }
    val _tmpAttachmentUrl: String? = entity.attachmentUrl
    if (_tmpAttachmentUrl == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpAttachmentUrl)
    }
    val _tmpAttachmentMeta: String? = entity.attachmentMeta
    if (_tmpAttachmentMeta == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpAttachmentMeta)
    }
    val _tmpReplyToServerId: Long? = entity.replyToServerId
    if (_tmpReplyToServerId == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpReplyToServerId)
    }
    val _tmpReplyPreview: String? = entity.replyPreview
    if (_tmpReplyPreview == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpReplyPreview)
    }
    // createdAt is rewritten as well, so an update from an older entity also replaces the stored
    // timestamp.
    statement.bindLong(14, entity.createdAt)
    statement.bindLong(15, entity.status.toLong())
    // recalled becomes 1 or 0, matching the integer tests in the DAO queries.
    val _tmp: Int = if (entity.recalled) 1 else 0
    statement.bindLong(16, _tmp.toLong())
    val _tmpRecalledBy: Long? = entity.recalledBy
    if (_tmpRecalledBy == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpRecalledBy)
    }
    val _tmpRecalledByName: String? = entity.recalledByName
    if (_tmpRecalledByName == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpRecalledByName)
    }
    statement.bindLong(19, entity.readCount.toLong())
    val _tmpMentionsJson: String? = entity.mentionsJson
    if (_tmpMentionsJson == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpMentionsJson)
    }
    // Every column is set on each update, so a null cardRefId clears any stored reference.
    val _tmpCardRefId: Long? = entity.cardRefId
    if (_tmpCardRefId == null) {
      statement.bindNull(21)
    } else {
      statement.bindLong(21, _tmpCardRefId)
    }
    // This is the WHERE placeholder. Binding the same localId as index 1 keeps SET from changing
    // the key.
    statement.bindLong(22, entity.localId)
  }
}
