/*
 * Backs ConversationDao with Room, in the same form as MessageDao_Impl: each call runs one SQL
 * statement on im_conversation or im_local_conversation_state through performSuspending, writes
 * inside a transaction and reads without one. The Flow queries are rerun by Room's invalidation
 * tracker whenever a write touches the tables they read. Rows are mapped back into
 * ConversationEntity by looking up column positions by name.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase = __db

  /** Inserts a conversation row, or updates the row with the same id; used by upsert. */
  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity> =
      EntityUpsertAdapter<ConversationEntity>(object : EntityInsertAdapter<ConversationEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `im_conversation` (`id`,`type`,`title`,`otherUserId`,`announcement`,`memberRole`,`memberCount`,`mutedUntil`,`muteAll`,`lastReadMessageId`,`peerLastReadMessageId`,`readersJson`,`unreadCount`,`lastMessagePreview`,`lastMessageType`,`lastMessageAt`,`canManage`,`updatedAt`,`sortKey`,`pinned`,`notifyMode`,`mentionUnread`,`storeId`,`customerUserId`,`otherUserName`,`otherUserAvatarUrl`,`avatarMembersJson`,`publicChannelKey`,`platformSupport`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.title)
        entity.otherUserId?.let { statement.bindLong(4, it) } ?: statement.bindNull(4)
        entity.announcement?.let { statement.bindText(5, it) } ?: statement.bindNull(5)
        statement.bindText(6, entity.memberRole)
        statement.bindLong(7, entity.memberCount.toLong())
        entity.mutedUntil?.let { statement.bindLong(8, it) } ?: statement.bindNull(8)
        statement.bindLong(9, if (entity.muteAll) 1L else 0L)
        statement.bindLong(10, entity.lastReadMessageId)
        entity.peerLastReadMessageId?.let { statement.bindLong(11, it) } ?: statement.bindNull(11)
        entity.readersJson?.let { statement.bindText(12, it) } ?: statement.bindNull(12)
        statement.bindLong(13, entity.unreadCount.toLong())
        entity.lastMessagePreview?.let { statement.bindText(14, it) } ?: statement.bindNull(14)
        entity.lastMessageType?.let { statement.bindText(15, it) } ?: statement.bindNull(15)
        entity.lastMessageAt?.let { statement.bindLong(16, it) } ?: statement.bindNull(16)
        statement.bindLong(17, if (entity.canManage) 1L else 0L)
        statement.bindLong(18, entity.updatedAt)
        statement.bindLong(19, entity.sortKey)
        statement.bindLong(20, if (entity.pinned) 1L else 0L)
        statement.bindText(21, entity.notifyMode)
        statement.bindLong(22, if (entity.mentionUnread) 1L else 0L)
        entity.storeId?.let { statement.bindLong(23, it) } ?: statement.bindNull(23)
        entity.customerUserId?.let { statement.bindLong(24, it) } ?: statement.bindNull(24)
        entity.otherUserName?.let { statement.bindText(25, it) } ?: statement.bindNull(25)
        entity.otherUserAvatarUrl?.let { statement.bindText(26, it) } ?: statement.bindNull(26)
        entity.avatarMembersJson?.let { statement.bindText(27, it) } ?: statement.bindNull(27)
        entity.publicChannelKey?.let { statement.bindText(28, it) } ?: statement.bindNull(28)
        statement.bindLong(29, if (entity.platformSupport) 1L else 0L)
    }
  }, object : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
    protected override fun createQuery(): String = "UPDATE `im_conversation` SET `id` = ?,`type` = ?,`title` = ?,`otherUserId` = ?,`announcement` = ?,`memberRole` = ?,`memberCount` = ?,`mutedUntil` = ?,`muteAll` = ?,`lastReadMessageId` = ?,`peerLastReadMessageId` = ?,`readersJson` = ?,`unreadCount` = ?,`lastMessagePreview` = ?,`lastMessageType` = ?,`lastMessageAt` = ?,`canManage` = ?,`updatedAt` = ?,`sortKey` = ?,`pinned` = ?,`notifyMode` = ?,`mentionUnread` = ?,`storeId` = ?,`customerUserId` = ?,`otherUserName` = ?,`otherUserAvatarUrl` = ?,`avatarMembersJson` = ?,`publicChannelKey` = ?,`platformSupport` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.title)
        entity.otherUserId?.let { statement.bindLong(4, it) } ?: statement.bindNull(4)
        entity.announcement?.let { statement.bindText(5, it) } ?: statement.bindNull(5)
        statement.bindText(6, entity.memberRole)
        statement.bindLong(7, entity.memberCount.toLong())
        entity.mutedUntil?.let { statement.bindLong(8, it) } ?: statement.bindNull(8)
        statement.bindLong(9, if (entity.muteAll) 1L else 0L)
        statement.bindLong(10, entity.lastReadMessageId)
        entity.peerLastReadMessageId?.let { statement.bindLong(11, it) } ?: statement.bindNull(11)
        entity.readersJson?.let { statement.bindText(12, it) } ?: statement.bindNull(12)
        statement.bindLong(13, entity.unreadCount.toLong())
        entity.lastMessagePreview?.let { statement.bindText(14, it) } ?: statement.bindNull(14)
        entity.lastMessageType?.let { statement.bindText(15, it) } ?: statement.bindNull(15)
        entity.lastMessageAt?.let { statement.bindLong(16, it) } ?: statement.bindNull(16)
        statement.bindLong(17, if (entity.canManage) 1L else 0L)
        statement.bindLong(18, entity.updatedAt)
        statement.bindLong(19, entity.sortKey)
        statement.bindLong(20, if (entity.pinned) 1L else 0L)
        statement.bindText(21, entity.notifyMode)
        statement.bindLong(22, if (entity.mentionUnread) 1L else 0L)
        entity.storeId?.let { statement.bindLong(23, it) } ?: statement.bindNull(23)
        entity.customerUserId?.let { statement.bindLong(24, it) } ?: statement.bindNull(24)
        entity.otherUserName?.let { statement.bindText(25, it) } ?: statement.bindNull(25)
        entity.otherUserAvatarUrl?.let { statement.bindText(26, it) } ?: statement.bindNull(26)
        entity.avatarMembersJson?.let { statement.bindText(27, it) } ?: statement.bindNull(27)
        entity.publicChannelKey?.let { statement.bindText(28, it) } ?: statement.bindNull(28)
        statement.bindLong(29, if (entity.platformSupport) 1L else 0L)
        statement.bindLong(30, entity.id)
    }
  })

  /** Inserts or replaces the local state row of one account, identity and conversation; used by dismiss. */
  private val __upsertAdapterOfLocalConversationStateEntity: EntityUpsertAdapter<LocalConversationStateEntity> =
      EntityUpsertAdapter<LocalConversationStateEntity>(object : EntityInsertAdapter<LocalConversationStateEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `im_local_conversation_state` (`accountId`,`identityId`,`conversationId`,`archived`,`dismissed`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LocalConversationStateEntity) {
      bindState(statement, entity)
    }
  }, object : EntityDeleteOrUpdateAdapter<LocalConversationStateEntity>() {
    protected override fun createQuery(): String = "UPDATE `im_local_conversation_state` SET `accountId` = ?,`identityId` = ?,`conversationId` = ?,`archived` = ?,`dismissed` = ? WHERE `accountId` = ? AND `identityId` = ? AND `conversationId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: LocalConversationStateEntity) {
      bindState(statement, entity)
      statement.bindLong(6, entity.accountId)
      statement.bindLong(7, entity.identityId)
      statement.bindLong(8, entity.conversationId)
    }
  })

  private fun bindState(statement: SQLiteStatement, entity: LocalConversationStateEntity) {
    statement.bindLong(1, entity.accountId)
    statement.bindLong(2, entity.identityId)
    statement.bindLong(3, entity.conversationId)
    statement.bindLong(4, if (entity.archived) 1L else 0L)
    statement.bindLong(5, if (entity.dismissed) 1L else 0L)
  }

  /** Maps the current row; column positions are looked up by name, so SELECT order does not matter. */
  private fun readConversation(_stmt: SQLiteStatement): ConversationEntity = ConversationEntity(
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, "type")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
      getColumnIndexOrThrow(_stmt, "otherUserId").let { if (_stmt.isNull(it)) null else _stmt.getLong(it) },
      getColumnIndexOrThrow(_stmt, "announcement").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      _stmt.getText(getColumnIndexOrThrow(_stmt, "memberRole")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "memberCount")).toInt(),
      getColumnIndexOrThrow(_stmt, "mutedUntil").let { if (_stmt.isNull(it)) null else _stmt.getLong(it) },
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "muteAll")) != 0L,
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "lastReadMessageId")),
      getColumnIndexOrThrow(_stmt, "peerLastReadMessageId").let { if (_stmt.isNull(it)) null else _stmt.getLong(it) },
      getColumnIndexOrThrow(_stmt, "readersJson").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "unreadCount")).toInt(),
      getColumnIndexOrThrow(_stmt, "lastMessagePreview").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      getColumnIndexOrThrow(_stmt, "lastMessageType").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      getColumnIndexOrThrow(_stmt, "lastMessageAt").let { if (_stmt.isNull(it)) null else _stmt.getLong(it) },
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "canManage")) != 0L,
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "sortKey")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "pinned")) != 0L,
      _stmt.getText(getColumnIndexOrThrow(_stmt, "notifyMode")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "mentionUnread")) != 0L,
      getColumnIndexOrThrow(_stmt, "storeId").let { if (_stmt.isNull(it)) null else _stmt.getLong(it) },
      getColumnIndexOrThrow(_stmt, "customerUserId").let { if (_stmt.isNull(it)) null else _stmt.getLong(it) },
      getColumnIndexOrThrow(_stmt, "otherUserName").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      getColumnIndexOrThrow(_stmt, "otherUserAvatarUrl").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      getColumnIndexOrThrow(_stmt, "avatarMembersJson").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      getColumnIndexOrThrow(_stmt, "publicChannelKey").let { if (_stmt.isNull(it)) null else _stmt.getText(it) },
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "platformSupport")) != 0L,
  )

  private fun visibleRows(_connection: SQLiteConnection, accountId: Long, identityId: Long): List<ConversationEntity> {
    val _sql: String = "SELECT im_conversation.* FROM im_conversation LEFT JOIN im_local_conversation_state ON im_local_conversation_state.accountId = ? AND im_local_conversation_state.identityId = ? AND im_local_conversation_state.conversationId = im_conversation.id WHERE (im_local_conversation_state.dismissed IS NULL OR im_local_conversation_state.dismissed = 0) ORDER BY im_conversation.pinned DESC, im_conversation.updatedAt DESC"
    return _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, accountId)
      _stmt.bindLong(2, identityId)
      val _result: MutableList<ConversationEntity> = mutableListOf()
      while (_stmt.step()) _result.add(readConversation(_stmt))
      _result
    }
  }

  private fun oneRow(_connection: SQLiteConnection, id: Long): ConversationEntity? =
      _connection.prepare("SELECT * FROM im_conversation WHERE id = ?").use { _stmt ->
    _stmt.bindLong(1, id)
    if (_stmt.step()) readConversation(_stmt) else null
  }

  private fun unreadSum(_connection: SQLiteConnection): Int =
      _connection.prepare("SELECT COALESCE(SUM(unreadCount), 0) FROM im_conversation").use { _stmt ->
    if (_stmt.step()) _stmt.getLong(0).toInt() else 0
  }

  public override fun observeAll(accountId: Long, identityId: Long): Flow<List<ConversationEntity>> =
      createFlow(__db, false, arrayOf("im_conversation", "im_local_conversation_state")) { _connection ->
    visibleRows(_connection, accountId, identityId)
  }

  public override fun observe(id: Long): Flow<ConversationEntity?> =
      createFlow(__db, false, arrayOf("im_conversation")) { _connection -> oneRow(_connection, id) }

  public override suspend fun visibleOnce(accountId: Long, identityId: Long): List<ConversationEntity> =
      performSuspending(__db, true, false) { _connection -> visibleRows(_connection, accountId, identityId) }

  /** The sum covers every row of this identity's database file, dismissed ones included. */
  public override fun observeTotalUnread(accountId: Long, identityId: Long): Flow<Int> =
      createFlow(__db, false, arrayOf("im_conversation")) { _connection -> unreadSum(_connection) }

  public override suspend fun allOnce(): List<ConversationEntity> = performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM im_conversation").use { _stmt ->
      val _result: MutableList<ConversationEntity> = mutableListOf()
      while (_stmt.step()) _result.add(readConversation(_stmt))
      _result
    }
  }

  public override suspend fun totalUnreadOnce(accountId: Long, identityId: Long): Int =
      performSuspending(__db, true, false) { _connection -> unreadSum(_connection) }

  public override suspend fun `get`(id: Long): ConversationEntity? =
      performSuspending(__db, true, false) { _connection -> oneRow(_connection, id) }

  public override suspend fun localState(accountId: Long, identityId: Long, cid: Long): LocalConversationStateEntity? =
      performSuspending(__db, true, false) { _connection ->
    _connection.prepare("SELECT * FROM im_local_conversation_state WHERE accountId = ? AND identityId = ? AND conversationId = ?").use { _stmt ->
      _stmt.bindLong(1, accountId)
      _stmt.bindLong(2, identityId)
      _stmt.bindLong(3, cid)
      if (_stmt.step()) {
        LocalConversationStateEntity(
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "accountId")),
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "identityId")),
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "conversationId")),
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "archived")) != 0L,
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "dismissed")) != 0L,
        )
      } else {
        null
      }
    }
  }

  public override suspend fun upsert(c: ConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, c)
  }

  public override suspend fun dismiss(state: LocalConversationStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLocalConversationStateEntity.upsert(_connection, state)
  }

  public override suspend fun clearUnread(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("UPDATE im_conversation SET unreadCount = 0 WHERE id = ?").use { _stmt ->
      _stmt.bindLong(1, id)
      _stmt.step()
    }
  }

  public override suspend fun updateOtherUserAvatarUrl(id: Long, url: String?): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("UPDATE im_conversation SET otherUserAvatarUrl = ? WHERE id = ?").use { _stmt ->
      if (url == null) _stmt.bindNull(1) else _stmt.bindText(1, url)
      _stmt.bindLong(2, id)
      _stmt.step()
    }
  }

  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM im_conversation WHERE id = ?").use { _stmt ->
      _stmt.bindLong(1, id)
      _stmt.step()
    }
  }

  public override suspend fun restoreAvailable(accountId: Long, identityId: Long, cid: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_local_conversation_state SET dismissed = 0 WHERE accountId = ? AND identityId = ? AND conversationId = ? AND NOT EXISTS (SELECT 1 FROM im_message LEFT JOIN im_local_message_deletion ON im_local_message_deletion.identityId = im_local_conversation_state.identityId AND im_local_message_deletion.conversationId = im_message.conversationId AND im_local_message_deletion.serverId = im_message.serverId WHERE im_message.conversationId = im_local_conversation_state.conversationId AND im_local_message_deletion.serverId IS NULL)"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, accountId)
      _stmt.bindLong(2, identityId)
      _stmt.bindLong(3, cid)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
