/*
 * Writes every column of a MessageEntity back over the im_message row whose localId equals the
 * entity's localId. Room gets the SQL from createQuery and calls bind once per entity. bind fills
 * the 21 SET placeholders in the same order as the insert adapter, then binds the WHERE key as
 * placeholder 22.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNCHECKED_CAST", "UnusedBoxWithConstructorCall", "UnusedVariable")
class MessageDaoImplUpdateAdapter internal constructor() : EntityDeleteOrUpdateAdapter<MessageEntity>() {
  /**
   * Unlike the insert query, localId here is a plain placeholder without nullif, so an entity
   * whose localId is 0 matches only a row stored with key 0. OR ABORT fails the statement with an
   * error if the new values break a table constraint.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `im_message` SET `localId` = ?,`serverId` = ?,`clientMsgId` = ?,`conversationId` = ?,`senderId` = ?,`senderName` = ?,`messageType` = ?,`content` = ?,`localMediaPath` = ?,`attachmentUrl` = ?,`attachmentMeta` = ?,`replyToServerId` = ?,`replyPreview` = ?,`createdAt` = ?,`status` = ?,`recalled` = ?,`recalledBy` = ?,`recalledByName` = ?,`readCount` = ?,`mentionsJson` = ?,`cardRefId` = ? WHERE `localId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    // localId is written into the SET list as well as the WHERE clause. Both come from the same
    // property, so the row keeps its key.
    statement.bindLong(1, entity.localId)
    val _tmpSid: Long? = entity.serverId
    if (_tmpSid == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpSid)
    }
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
    statement.bindLong(14, entity.createdAt)
    statement.bindLong(15, entity.status.toLong())
    // The boolean becomes 1 or 0, matching how the insert adapter stores recalled.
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
    val _tmpCardRefId: Long? = entity.cardRefId
    if (_tmpCardRefId == null) {
      statement.bindNull(21)
    } else {
      statement.bindLong(21, _tmpCardRefId)
    }
    // Index 22 is the WHERE key. If no row has this localId, the statement changes nothing and
    // raises no error.
    statement.bindLong(22, entity.localId)
  }
}
