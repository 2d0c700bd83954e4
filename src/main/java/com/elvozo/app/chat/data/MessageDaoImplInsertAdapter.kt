/*
 * Turns a MessageEntity into one new row of the im_message table. Room takes the SQL text from
 * createQuery and calls bind once per entity to fill its 21 placeholders, so the column list in
 * the query and the indexes used in bind must stay in the same order.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "UNCHECKED_CAST", "UnusedBoxWithConstructorCall", "UnusedVariable")
class MessageDaoImplInsertAdapter internal constructor() : EntityInsertAdapter<MessageEntity>() {
  /**
   * OR ABORT makes a constraint conflict fail this statement with an error instead of replacing or
   * skipping the existing row. The first placeholder is wrapped in nullif, so a localId of 0
   * reaches the table as NULL, while any other value is stored as given.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `im_message` (`localId`,`serverId`,`clientMsgId`,`conversationId`,`senderId`,`senderName`,`messageType`,`content`,`localMediaPath`,`attachmentUrl`,`attachmentMeta`,`replyToServerId`,`replyPreview`,`createdAt`,`status`,`recalled`,`recalledBy`,`recalledByName`,`readCount`,`mentionsJson`,`cardRefId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Placeholders are 1-based and follow the query's column list. A nullable property is bound with
   * bindNull when it is absent, because the bindText and bindLong calls take non-null values.
   */
  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    // Example: a new message built with localId 0 is bound as 0 here, and nullif in the query
    // turns it into NULL.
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
    // status and readCount are Int properties widened to Long, since integers are bound through
    // bindLong.
    statement.bindLong(15, entity.status.toLong())
    // recalled is stored as the integer 1 for true and 0 for false.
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
  }
}
