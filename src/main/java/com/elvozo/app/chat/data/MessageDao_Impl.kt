/*
 * Backs the chat message store with Room: each MessageDao call becomes one SQL statement on
 * im_message or im_local_message_deletion, run through performSuspending on a connection from the
 * shared RoomDatabase. Writes run inside a transaction, and reads run read-only without one. Three
 * adapters, built once in init, hold the INSERT and UPDATE texts and bind a MessageEntity's 21
 * fields in a fixed column order. The query methods map each result row back into a MessageEntity
 * by looking up column positions by name. Most timeline queries take an identity id and hide any
 * message whose server id that identity has recorded through rememberLocalDeletion.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Both warning kinds are suppressed across the whole class, so code added here later will not
 * surface them either; the annotation has no effect at run time.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Every method hands this database to performSuspending and runs its statement on a connection
   * it supplies, so the class keeps no connection of its own between calls.
   */
  private val __db: RoomDatabase

  /**
   * Writes one row per hidden message into im_local_message_deletion; only rememberLocalDeletion
   * uses it.
   */
  private val __insertAdapterOfLocalMessageDeletionEntity: EntityInsertAdapter<LocalMessageDeletionEntity>

  /**
   * Inserts complete MessageEntity rows; only insert uses it, and insert returns the new row id.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Rewrites every column of an existing im_message row chosen by localId; only update uses it.
   */
  private val __updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity>
  /**
   * All three adapters are created once per instance and reused by every call, so their SQL text
   * and bind order stay fixed for the lifetime of the DAO.
   */
  init {
    this.__db = __db
    // The three bound values are identityId, conversationId and serverId, in that order. The NOT
    // EXISTS filters in latest, older, newerThan, latestNonRecalled and searchLike compare against
    // this same triple.
    this.__insertAdapterOfLocalMessageDeletionEntity = object : EntityInsertAdapter<LocalMessageDeletionEntity>() {
      // With OR REPLACE, a row that collides with a uniqueness constraint on this table replaces
      // the old row instead of aborting, so remembering the same deletion twice does not throw.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `im_local_message_deletion` (`identityId`,`conversationId`,`serverId`) VALUES (?,?,?)"

      // Placeholders are numbered from 1, and each position must stay in step with the column
      // order written in createQuery above.
      protected override fun bind(statement: SQLiteStatement, entity: LocalMessageDeletionEntity) {
        // Rows are scoped by identityId, so a deletion remembered for one identity never hides the
        // message from another identity.
        statement.bindLong(1, entity.identityId)
        statement.bindLong(2, entity.conversationId)
        statement.bindLong(3, entity.serverId)
      }
    }
    // The binding order must match the 21 columns named in the INSERT. The same order is repeated
    // in the update adapter and in the MessageEntity constructor calls of every read method, so
    // adding a column means changing all of them together.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // nullif(?, 0) turns a localId of 0 into NULL, so the database assigns a fresh key; any
      // non-zero localId is inserted as given. OR ABORT makes a conflicting row, such as a localId
      // already in use, fail the statement with an exception instead of overwriting the row.
      // Example: an entity with localId 0 gets the next free key, and insert then returns that
      // key.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `im_message` (`localId`,`serverId`,`clientMsgId`,`conversationId`,`senderId`,`senderName`,`messageType`,`content`,`localMediaPath`,`attachmentUrl`,`attachmentMeta`,`replyToServerId`,`replyPreview`,`createdAt`,`status`,`recalled`,`recalledBy`,`recalledByName`,`readCount`,`mentionsJson`,`cardRefId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each nullable field is checked and bound as SQL NULL when absent. The non-null fields
      // (clientMsgId, conversationId, senderId, messageType, content, createdAt, status, recalled,
      // readCount) are bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        // Position 1 feeds the nullif(?, 0) expression, so passing 0 here is how a new message
        // asks for a fresh key.
        statement.bindLong(1, entity.localId)
        // A null serverId is stored as SQL NULL. pendingFor and failStaleSending select exactly
        // those rows, and the timeline queries exclude them with serverId IS NOT NULL.
        val _tmpServerId: Long? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpServerId)
        }
        // clientMsgId is always bound as text; byClientMsgId later matches it together with
        // conversationId.
        statement.bindText(3, entity.clientMsgId)
        statement.bindLong(4, entity.conversationId)
        statement.bindLong(5, entity.senderId)
        val _tmpSenderName: String? = entity.senderName
        if (_tmpSenderName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSenderName)
        }
        // messageType is stored as plain text, and byCardRef compares it with exact equality.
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
        // createdAt is stored unchanged as a 64-bit integer. failStaleSending compares it against
        // its cut-off with a plain less-than, so both values must use the same unit.
        statement.bindLong(14, entity.createdAt)
        // status is a Kotlin Int widened to Long because bindLong is the only integer binder used;
        // the read methods narrow it back with toInt().
        statement.bindLong(15, entity.status.toLong())
        // The Boolean is stored as 1 or 0. This is why latestNonRecalled and searchLike can filter
        // with recalled = 0, and why the read methods treat any non-zero value as true.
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
        // readCount is widened to Long the same way as status and is read back with toInt().
        statement.bindLong(19, entity.readCount.toLong())
        val _tmpMentionsJson: String? = entity.mentionsJson
        if (_tmpMentionsJson == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpMentionsJson)
        }
        // cardRefId is the last column. byCardRef matches it with equality, so a message stored
        // with a null cardRefId is never found by that lookup.
        val _tmpCardRefId: Long? = entity.cardRefId
        if (_tmpCardRefId == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpCardRefId)
        }
      }
    }
    // The update keeps the same 21-column bind order as the insert adapter and binds the key once
    // more for the WHERE clause.
    this.__updateAdapterOfMessageEntity = object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
      // The row to change is picked by localId alone. SET also writes localId, but with the same
      // value the WHERE clause matches, so the key never changes through this path. When no row
      // has that localId, the statement changes nothing and raises no error. OR ABORT makes a
      // constraint violation fail the statement instead of being resolved silently.
      protected override fun createQuery(): String = "UPDATE OR ABORT `im_message` SET `localId` = ?,`serverId` = ?,`clientMsgId` = ?,`conversationId` = ?,`senderId` = ?,`senderName` = ?,`messageType` = ?,`content` = ?,`localMediaPath` = ?,`attachmentUrl` = ?,`attachmentMeta` = ?,`replyToServerId` = ?,`replyPreview` = ?,`createdAt` = ?,`status` = ?,`recalled` = ?,`recalledBy` = ?,`recalledByName` = ?,`readCount` = ?,`mentionsJson` = ?,`cardRefId` = ? WHERE `localId` = ?"

      // Positions 1 to 21 mirror the insert adapter exactly; only position 22 is new.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        // Writing localId back into itself keeps the SET list complete; the row is actually
        // selected by position 22.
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
        statement.bindLong(15, entity.status.toLong())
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
        // Position 22 binds the WHERE key from entity.localId. An entity still carrying localId 0
        // matches no row written by insert, because insert never stores 0 as a key, so such an
        // update is a silent no-op.
        statement.bindLong(22, entity.localId)
      }
    }
  }

  /**
   * The performSuspending arguments are the database, read-only false and in-transaction true, so
   * the insert runs as a write inside its own transaction. Afterwards, the message with this
   * identity, conversation and server id is hidden from latest, older, newerThan,
   * latestNonRecalled and searchLike for that identity only. The im_message row itself stays, and
   * lookups that take no identity, such as allIn, mineIn, byServerId and byLocalId, still return
   * it.
   */
  public override suspend fun rememberLocalDeletion(row: LocalMessageDeletionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalMessageDeletionEntity.insert(_connection, row)
  }

  /**
   * Returns the row id SQLite reports for the new row; for an entity with localId 0, this is the
   * key just assigned. An entity later passed to update must carry that id, because update matches
   * on localId. A conflicting insert throws instead of returning.
   */
  public override suspend fun insert(m: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insertAndReturnId(_connection, m)
  }

  /**
   * Overwrites every column of the row whose localId equals m.localId, so any stale field in m is
   * written back as it is. When only one field should change, read the current row first, for
   * example with byLocalId, and copy from it. A missing row is ignored without error.
   */
  public override suspend fun update(m: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMessageEntity.handle(_connection, m)
  }

  /**
   * Runs read-only and outside a transaction. All three ids must match one stored deletion for the
   * result to be true, so the same server id hidden in another conversation or by another identity
   * reports false.
   */
  public override suspend fun isLocallyDeleted(identityId: Long, cid: Long, serverId: Long): Boolean = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM im_local_message_deletion WHERE identityId=? AND conversationId=? AND serverId=?)"
    // use closes the prepared statement when the block ends, including when binding or stepping
    // throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Bind positions follow the placeholders in the SELECT: identity first, then conversation,
      // then server id.
      _stmt.bindLong(_argIndex, identityId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 3
      _stmt.bindLong(_argIndex, serverId)
      val _result: Boolean
      // SELECT EXISTS always yields exactly one row holding 0 or 1, so the else branch only guards
      // against a step that returns no row.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        // Example: with a stored deletion (7, 3, 42), a call with identityId 7, cid 3 and serverId
        // 42 reads 1 and returns true; serverId 43 reads 0 and returns false.
        _result = _tmp != 0
      } else {
        _result = false
      }
      _result
    }
  }

  /**
   * Loads one message by its local key, or returns null when no row has it. Column positions are
   * looked up by name before stepping, so the mapping does not depend on the order in which SELECT
   * * returns columns. A missing column makes getColumnIndexOrThrow throw even when no row
   * matches.
   */
  public override suspend fun byLocalId(id: Long): MessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE localId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // Each index is resolved once per call, and the reads below use these positions instead of
      // names.
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      // Only the first row is read; because update and deleteByLocalId also select by localId, one
      // row per key is expected here.
      val _result: MessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        // localId is read without a null check because the entity field is a non-null Long.
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        // isNull is checked before getLong because SQLite's integer read returns 0 for a NULL
        // column, which would lose the difference between an unsent row and a server id of 0.
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        // clientMsgId, messageType and content are non-null in the entity and are read with
        // getText directly, without an isNull check.
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        // status comes back as a 64-bit integer and is narrowed to Int, reversing the widening
        // done when it was bound.
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        // Any non-zero stored value reads as recalled, which matches the 1 or 0 written by both
        // adapters.
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        // Arguments follow the entity's constructor order, which is also the INSERT column order.
        // Swapping two positions of the same type here would still compile and would silently mix
        // up fields.
        _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
      } else {
        // When no row matches, the method returns null instead of throwing.
        _result = null
      }
      _result
    }
  }

  /**
   * Looks up a message by the id the server assigned. The query has no LIMIT and ignores
   * conversation and local deletions, so if several rows shared a serverId, the first row SQLite
   * returns is the one mapped. Rows whose serverId is null are never found, because serverId = ?
   * is not true for NULL.
   */
  public override suspend fun byServerId(id: Long): MessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE serverId = ?"
    // The statement is closed by use after the single step, so any further matching rows are never
    // read.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      // The result is nullable: nothing matching gives null, and a match gives a fully mapped
      // entity.
      val _result: MessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Finds a message within one conversation by the client-side message id, compared exactly as
   * text. With LIMIT 1, a clientMsgId that occurs twice in the conversation returns the first row
   * SQLite yields, and the same clientMsgId in another conversation is not matched. Unsent rows
   * are included, so the lookup works before a serverId exists.
   */
  public override suspend fun byClientMsgId(cid: Long, cm: String): MessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND clientMsgId = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // cid binds first and the client id second, following the order of the WHERE clause.
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      _stmt.bindText(_argIndex, cm)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      // As in byLocalId, at most one row is mapped, and the rest of the mapping is shared field
      // for field with the other read methods.
      val _result: MessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Returns the newest page of a conversation: rows that have a serverId and that identityId has
   * not hidden, sorted by serverId descending and capped at limit. Example: with serverIds 10 to
   * 15, 14 hidden for identity 7 and a limit of 3, the result is 15, 13, 12. Unsent rows are left
   * out; pendingFor returns them. A limit of 0 gives an empty list, and a negative limit removes
   * the cap in SQLite.
   */
  public override suspend fun latest(
    cid: Long,
    limit: Int,
    identityId: Long,
  ): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND serverId IS NOT NULL AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId=? AND d.conversationId=im_message.conversationId AND d.serverId=im_message.serverId) ORDER BY serverId DESC LIMIT ?"
    // The correlated NOT EXISTS compares each candidate row's own conversationId and serverId with
    // im_local_message_deletion, so only the identity comes from outside the query.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Bind order is cid, identityId, limit, reading the placeholders from left to right,
      // including the one inside the subquery.
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      _stmt.bindLong(_argIndex, identityId)
      _argIndex = 3
      // The Int limit is widened to Long for bindLong; any Int value fits without loss.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      // A fresh list is built on each call, and it stays empty when no row qualifies.
      val _result: MutableList<MessageEntity> = mutableListOf()
      // Each step maps one row. Rows arrive highest serverId first because of ORDER BY serverId
      // DESC, and the list keeps that order.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
        // Items are appended in cursor order, so index 0 holds the highest serverId of the page.
        _result.add(_item)
      }
      // The list is newest first, while newerThan returns oldest first, so one of them must be
      // reversed before the two are joined into a single sequence.
      _result
    }
  }

  /**
   * Pages backwards from a known position: returns rows with serverId strictly below before,
   * newest first, capped at limit, with the same per-identity hiding as latest. Example: with
   * serverIds 8 to 12, before 11 and limit 2, the result is 10, 9. Passing the smallest serverId
   * of the previous page fetches the next older page without repeating any row.
   */
  public override suspend fun older(
    cid: Long,
    before: Long,
    limit: Int,
    identityId: Long,
  ): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND serverId IS NOT NULL AND serverId < ? AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId=? AND d.conversationId=im_message.conversationId AND d.serverId=im_message.serverId) ORDER BY serverId DESC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      // before binds second and is an exclusive bound, so the message whose serverId equals before
      // is not returned again.
      _stmt.bindLong(_argIndex, before)
      _argIndex = 3
      // identityId fills the placeholder inside the NOT EXISTS subquery, which comes after the
      // before test in the SQL text.
      _stmt.bindLong(_argIndex, identityId)
      _argIndex = 4
      // limit binds last because LIMIT is the final placeholder.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      val _result: MutableList<MessageEntity> = mutableListOf()
      // Rows arrive in descending serverId order, so the last item appended is the oldest one
      // returned, and its serverId is the next before value.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns every visible message with serverId strictly above after, oldest first and without a
   * cap, using the same per-identity hiding as latest. Example: with after 12 and stored serverIds
   * 11, 13 and 14, the result is 13, 14. Because there is no LIMIT, a small after value on a long
   * conversation loads the whole tail into one list.
   */
  public override suspend fun newerThan(
    cid: Long,
    after: Long,
    identityId: Long,
  ): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND serverId IS NOT NULL AND serverId > ? AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId=? AND d.conversationId=im_message.conversationId AND d.serverId=im_message.serverId) ORDER BY serverId ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      // after is exclusive, so the message at exactly that serverId is not returned again.
      _stmt.bindLong(_argIndex, after)
      _argIndex = 3
      // identityId binds third, for the subquery placeholder; there is no LIMIT placeholder to
      // fill.
      _stmt.bindLong(_argIndex, identityId)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      val _result: MutableList<MessageEntity> = mutableListOf()
      // With ascending order, items are appended oldest first, the opposite of latest and older.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns a conversation's rows that have no serverId, in localId order. No identity filter
   * applies, because hidden messages are recorded by serverId and these rows have none. Example:
   * unsent rows with localIds 5, 9 and 7 come back as 5, 7, 9.
   */
  public override suspend fun pendingFor(cid: Long): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND serverId IS NULL ORDER BY localId ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Only the conversation is bound; the serverId IS NULL test takes no parameter.
      _stmt.bindLong(_argIndex, cid)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      val _result: MutableList<MessageEntity> = mutableListOf()
      // The loop runs once per unsent row, and a conversation with none gives an empty list.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns every row of the conversation: sent or unsent, recalled or not, and including messages
   * hidden with rememberLocalDeletion, ordered by localId. It is the only list query here that
   * neither filters nor caps, so its size grows with the whole conversation. Sorting is by the
   * local key rather than serverId, so with keys assigned by insert, the list follows the order in
   * which rows were stored.
   */
  public override suspend fun allIn(cid: Long): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? ORDER BY localId ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The conversation is the single parameter; no identity is taken, which is why hidden
      // messages appear here.
      _stmt.bindLong(_argIndex, cid)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      val _result: MutableList<MessageEntity> = mutableListOf()
      // Unsent rows are mapped with a null serverId by the same null-aware reads used everywhere
      // else.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the newest message in the conversation that has a serverId, is not recalled and is not
   * hidden for identityId, or null if there is none. Example: with serverIds 20 (recalled), 19
   * (hidden) and 18, the row with serverId 18 is returned. Unsent rows are never returned, even
   * when they are newer than every sent message.
   */
  public override suspend fun latestNonRecalled(cid: Long, identityId: Long): MessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND serverId IS NOT NULL AND recalled = 0 AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId=? AND d.conversationId=im_message.conversationId AND d.serverId=im_message.serverId) ORDER BY serverId DESC LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // cid binds first and identityId second; the recalled = 0 test is written literally and
      // takes no parameter.
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      _stmt.bindLong(_argIndex, identityId)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      // With ORDER BY serverId DESC and LIMIT 1, the single step, when it succeeds, reads the
      // newest qualifying row.
      val _result: MessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
      } else {
        // A conversation with no qualifying row, for instance one where every sent message is
        // recalled or hidden, gives null.
        _result = null
      }
      _result
    }
  }

  /**
   * Searches message text with LIKE over the same rows latestNonRecalled considers (sent, not
   * recalled, not hidden), newest first and capped at limit. The pattern is bound exactly as
   * passed. The caller adds the % or _ wildcards and must put a backslash before any literal %, _
   * or backslash, because the query declares backslash as the escape character. Example: to find
   * 50% anywhere in the text, pass %50\%%. SQLite's LIKE ignores case only for ASCII letters.
   */
  public override suspend fun searchLike(
    cid: Long,
    like: String,
    limit: Int,
    identityId: Long,
  ): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND serverId IS NOT NULL AND recalled = 0 AND content LIKE ? ESCAPE '\\' AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId=? AND d.conversationId=im_message.conversationId AND d.serverId=im_message.serverId) ORDER BY serverId DESC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      // The pattern fills the second placeholder. A pattern without wildcards matches only content
      // equal to it in full, apart from ASCII case.
      _stmt.bindText(_argIndex, like)
      _argIndex = 3
      // identityId binds after the pattern because the NOT EXISTS subquery follows the LIKE test
      // in the SQL text.
      _stmt.bindLong(_argIndex, identityId)
      _argIndex = 4
      // limit is the fourth and last placeholder, and it applies after filtering and sorting.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      val _result: MutableList<MessageEntity> = mutableListOf()
      // Results arrive newest first; with a non-negative limit, the list holds at most limit
      // items.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the messages in the conversation that have a serverId and were sent by senderId me,
   * oldest first. Unlike the timeline queries, it keeps recalled messages and messages hidden with
   * rememberLocalDeletion, and it has no cap. Unsent rows from me are left out; pendingFor returns
   * those.
   */
  public override suspend fun mineIn(cid: Long, me: Long): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND senderId = ? AND serverId IS NOT NULL ORDER BY serverId ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // cid and then me, in placeholder order.
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      _stmt.bindLong(_argIndex, me)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      val _result: MutableList<MessageEntity> = mutableListOf()
      // Ascending serverId order puts the earliest matching message at index 0.
      while (_stmt.step()) {
        val _item: MessageEntity
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _item = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the smallest serverId stored for the conversation, or null when none of its rows has
   * one. MIN always produces a single row, which holds NULL when nothing matches, so the null
   * result comes from the isNull check, not from a missing row. Local deletions are not
   * considered, so a hidden message can still be the minimum. Example: serverIds 30, 12 and 45
   * plus one unsent row give 12.
   */
  public override suspend fun oldestServerIdIn(cid: Long): Long? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT MIN(serverId) FROM im_message WHERE conversationId = ? AND serverId IS NOT NULL"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cid)
      val _result: Long?
      if (_stmt.step()) {
        // Column 0 is the MIN result, the only column selected.
        val _tmp: Long?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Finds the sender id of the newest sent message in the conversation that was written by someone
   * other than me. senderId > 0 drops rows whose sender id is zero or negative, so those ids are
   * never returned. Recalled and hidden messages are still considered. Example: with senders,
   * newest first, of me, 0, 55 and 31, the result is 55.
   */
  public override suspend fun latestOtherSender(cid: Long, me: Long): Long? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT senderId FROM im_message WHERE conversationId = ? AND senderId <> ? AND senderId > 0 AND serverId IS NOT NULL ORDER BY serverId DESC LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      // me is bound to the <> test; the > 0 bound is written literally in the SQL.
      _stmt.bindLong(_argIndex, me)
      val _result: Long?
      if (_stmt.step()) {
        // A NULL senderId cannot pass the <> and > tests, so a returned row holds a value; null
        // results come from the else branch when no row matches.
        val _tmp: Long?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Finds a message in the conversation by type and card reference, returning the first match or
   * null. All three values must match exactly, and rows with a null cardRefId never match because
   * cardRefId = ? is not true for NULL. Unsent, recalled and hidden rows are all candidates. With
   * LIMIT 1 and no ORDER BY, SQLite decides which of several matches is returned.
   */
  public override suspend fun byCardRef(
    cid: Long,
    type: String,
    ref: Long,
  ): MessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE conversationId = ? AND messageType = ? AND cardRefId = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Placeholders in order: conversation, message type as text, reference id.
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      _stmt.bindText(_argIndex, type)
      _argIndex = 3
      _stmt.bindLong(_argIndex, ref)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
      val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
      val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfLocalMediaPath: Int = getColumnIndexOrThrow(_stmt, "localMediaPath")
      val _columnIndexOfAttachmentUrl: Int = getColumnIndexOrThrow(_stmt, "attachmentUrl")
      val _columnIndexOfAttachmentMeta: Int = getColumnIndexOrThrow(_stmt, "attachmentMeta")
      val _columnIndexOfReplyToServerId: Int = getColumnIndexOrThrow(_stmt, "replyToServerId")
      val _columnIndexOfReplyPreview: Int = getColumnIndexOrThrow(_stmt, "replyPreview")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
      val _columnIndexOfRecalledBy: Int = getColumnIndexOrThrow(_stmt, "recalledBy")
      val _columnIndexOfRecalledByName: Int = getColumnIndexOrThrow(_stmt, "recalledByName")
      val _columnIndexOfReadCount: Int = getColumnIndexOrThrow(_stmt, "readCount")
      val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
      val _columnIndexOfCardRefId: Int = getColumnIndexOrThrow(_stmt, "cardRefId")
      val _result: MessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpServerId: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null
        } else {
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpConversationId: Long
        _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
        val _tmpSenderId: Long
        _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
        val _tmpSenderName: String?
        if (_stmt.isNull(_columnIndexOfSenderName)) {
          _tmpSenderName = null
        } else {
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
        }
        val _tmpMessageType: String
        _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpLocalMediaPath: String?
        if (_stmt.isNull(_columnIndexOfLocalMediaPath)) {
          _tmpLocalMediaPath = null
        } else {
          _tmpLocalMediaPath = _stmt.getText(_columnIndexOfLocalMediaPath)
        }
        val _tmpAttachmentUrl: String?
        if (_stmt.isNull(_columnIndexOfAttachmentUrl)) {
          _tmpAttachmentUrl = null
        } else {
          _tmpAttachmentUrl = _stmt.getText(_columnIndexOfAttachmentUrl)
        }
        val _tmpAttachmentMeta: String?
        if (_stmt.isNull(_columnIndexOfAttachmentMeta)) {
          _tmpAttachmentMeta = null
        } else {
          _tmpAttachmentMeta = _stmt.getText(_columnIndexOfAttachmentMeta)
        }
        val _tmpReplyToServerId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToServerId)) {
          _tmpReplyToServerId = null
        } else {
          _tmpReplyToServerId = _stmt.getLong(_columnIndexOfReplyToServerId)
        }
        val _tmpReplyPreview: String?
        if (_stmt.isNull(_columnIndexOfReplyPreview)) {
          _tmpReplyPreview = null
        } else {
          _tmpReplyPreview = _stmt.getText(_columnIndexOfReplyPreview)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpRecalled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRecalled).toInt()
        _tmpRecalled = _tmp != 0
        val _tmpRecalledBy: Long?
        if (_stmt.isNull(_columnIndexOfRecalledBy)) {
          _tmpRecalledBy = null
        } else {
          _tmpRecalledBy = _stmt.getLong(_columnIndexOfRecalledBy)
        }
        val _tmpRecalledByName: String?
        if (_stmt.isNull(_columnIndexOfRecalledByName)) {
          _tmpRecalledByName = null
        } else {
          _tmpRecalledByName = _stmt.getText(_columnIndexOfRecalledByName)
        }
        val _tmpReadCount: Int
        _tmpReadCount = _stmt.getLong(_columnIndexOfReadCount).toInt()
        val _tmpMentionsJson: String?
        if (_stmt.isNull(_columnIndexOfMentionsJson)) {
          _tmpMentionsJson = null
        } else {
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
        }
        val _tmpCardRefId: Long?
        if (_stmt.isNull(_columnIndexOfCardRefId)) {
          _tmpCardRefId = null
        } else {
          _tmpCardRefId = _stmt.getLong(_columnIndexOfCardRefId)
        }
        _result = MessageEntity(_tmpLocalId,_tmpServerId,_tmpClientMsgId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpMessageType,_tmpContent,_tmpLocalMediaPath,_tmpAttachmentUrl,_tmpAttachmentMeta,_tmpReplyToServerId,_tmpReplyPreview,_tmpCreatedAt,_tmpStatus,_tmpRecalled,_tmpRecalledBy,_tmpRecalledByName,_tmpReadCount,_tmpMentionsJson,_tmpCardRefId)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Sets status to 2 on this conversation's unsent rows that still have status 0 and were created
   * before the cut-off, and returns how many rows changed. It runs as a write inside a
   * transaction. Example: unsent status-0 rows created at 100, 200 and 300 with before 250 change
   * the first two and return 2; the row at 300 and any row with a serverId keep their status.
   * Calling it again immediately returns 0, because the changed rows no longer have status 0.
   */
  public override suspend fun failStaleSending(cid: Long, before: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_message SET status = 2 WHERE conversationId = ? AND serverId IS NULL AND status = 0 AND createdAt < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // cid binds first and the cut-off second; both status values are written literally in the
      // SQL.
      _stmt.bindLong(_argIndex, cid)
      _argIndex = 2
      _stmt.bindLong(_argIndex, before)
      // An UPDATE produces no result rows, so a single step runs it to completion.
      _stmt.step()
      // Asks SQLite, on this same connection inside the same transaction, how many rows the most
      // recent statement changed; that statement is the UPDATE just stepped.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Deletes the row with this local key and does nothing when none exists. Any
   * im_local_message_deletion row for the same server id stays in place.
   */
  public override suspend fun deleteByLocalId(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_message WHERE localId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The single step executes the DELETE; the removed-row count is not reported to the caller.
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes every message row of the conversation, sent and unsent alike, in one statement inside
   * a transaction. Rows in im_local_message_deletion are not touched, so if messages with the same
   * server ids are stored again later, they stay hidden for the identities that hid them.
   */
  public override suspend fun deleteByConversation(cid: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_message WHERE conversationId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cid)
      _stmt.step()
    }
  }

  /**
   * Reports which type converter classes this DAO needs registered.
   */
  public companion object {
    /**
     * The list is empty because every column maps to a Long, Int, Boolean or String handled
     * directly by the bind and read calls above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
