/*
 * Writes a MessageEntity into im_message with an INSERT OR ABORT that Room prepares from
 * createQuery and fills through bind, once per entity. The 21 placeholders line up one-to-one with
 * the column list. Each nullable property is bound as SQL NULL when absent, so the column order in
 * the two methods must change together. A constraint conflict aborts the statement instead of
 * replacing a row.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ABSTRACT_CALLABLE_MEMBER_CALL_IN_CONSTRUCTOR", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageInsertAdapter : EntityInsertAdapter<MessageEntity>() {
  /**
   * nullif(?, 0) turns a localId of 0 into NULL, so SQLite assigns the key for a new message. Any
   * other value is stored as given.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `im_message` (`localId`,`serverId`,`clientMsgId`,`conversationId`,`senderId`,`senderName`,`messageType`,`content`,`localMediaPath`,`attachmentUrl`,`attachmentMeta`,`replyToServerId`,`replyPreview`,`createdAt`,`status`,`recalled`,`recalledBy`,`recalledByName`,`readCount`,`mentionsJson`,`cardRefId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    // The value is bound as-is. The nullif in the query, not this line, maps 0 to NULL.
    statement.bindLong(1, entity.localId)
    val _tmpServerId: Long? = entity.serverId
    if (_tmpServerId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpServerId)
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
    // The Int status is widened for bindLong and stored unchanged.
    statement.bindLong(15, entity.status.toLong())
    // The Boolean is stored as 1 or 0, which is what the DAO's recalled = 0 filters test.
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
    // readCount has no null branch, unlike the optional columns around it.
    statement.bindLong(19, entity.readCount.toLong())
    val _tmpMentionsJson: String? = entity.mentionsJson
    if (_tmpMentionsJson == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpMentionsJson)
    }
    // A NULL cardRefId never equals a number, so such rows are never found by byCardRef.
    val _tmpCardRefId: Long? = entity.cardRefId
    if (_tmpCardRefId == null) {
      statement.bindNull(21)
    } else {
      statement.bindLong(21, _tmpCardRefId)
    }
  }
}
