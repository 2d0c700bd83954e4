/*
 * Builds and checks the on-disk SQLite schema for the chat store, and hands out the data access
 * objects that read and write it. createOpenDelegate returns the object Room calls when a
 * connection opens. That object creates all six tables and their indices on a fresh file and drops
 * them for destructive rebuilds. After any migration it compares each live table with the layout
 * expected here and fails on the first mismatch. createInvalidationTracker and clearAllTables name
 * the same six tables, so change notifications and wipes cover all of them. Each of the four DAO
 * accessors returns one lazily built instance that is bound to this database object.
 */
package com.elvozo.app.chat.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class ChatDatabase_Impl : ChatDatabase() {
  /**
   * Each DAO is wrapped in Kotlin's default lazy, which is synchronized. Concurrent first calls to
   * conversationDao() therefore still build only one ConversationDao_Impl, and every later call
   * returns that same instance.
   */
  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  /**
   * Same pattern for messages: the instance keeps a reference to this database and is created on
   * the first messageDao() call.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _userCacheDao: Lazy<UserCacheDao> = lazy {
    UserCacheDao_Impl(this)
  }

  private val _syncStateDao: Lazy<SyncStateDao> = lazy {
    SyncStateDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first number is the schema version. An existing file stored under a lower version must
    // go through migrations, or through dropAllTables when destructive fallback is enabled. The
    // two strings are identity hashes that Room compares against the one stored in
    // room_master_table. The first one is the same value that createAllTables writes into that
    // table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(10,
        "692fc2214c30442f5a5933252d1fc5e6", "06a64ab5289c416eb443bc9c04159d7f") {
      // Runs only when the database file is new, and IF NOT EXISTS keeps each statement harmless
      // if a table is already present. Every column type, nullability and default written here
      // must match what onValidateSchema expects. Otherwise, validation after a migration reports
      // a mismatch.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Conversation rows are keyed by id without AUTOINCREMENT, so the caller supplies the id.
        // Flag-like fields such as muteAll, pinned and canManage are stored as INTEGER.
        // platformSupport is the only column with a DEFAULT. SQLite lets ALTER TABLE add a NOT
        // NULL column only when it has a default, and the validator checks for this exact default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_conversation` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `otherUserId` INTEGER, `announcement` TEXT, `memberRole` TEXT NOT NULL, `memberCount` INTEGER NOT NULL, `mutedUntil` INTEGER, `muteAll` INTEGER NOT NULL, `lastReadMessageId` INTEGER NOT NULL, `peerLastReadMessageId` INTEGER, `readersJson` TEXT, `unreadCount` INTEGER NOT NULL, `lastMessagePreview` TEXT, `lastMessageType` TEXT, `lastMessageAt` INTEGER, `canManage` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sortKey` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `notifyMode` TEXT NOT NULL, `mentionUnread` INTEGER NOT NULL, `storeId` INTEGER, `customerUserId` INTEGER, `otherUserName` TEXT, `otherUserAvatarUrl` TEXT, `avatarMembersJson` TEXT, `publicChannelKey` TEXT, `platformSupport` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Messages take their own localId from AUTOINCREMENT, so a row can exist before the server
        // assigns serverId, which stays nullable until then. clientMsgId is NOT NULL and unique,
        // giving every row a stable handle from the moment it is stored locally.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_message` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER, `clientMsgId` TEXT NOT NULL, `conversationId` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `senderName` TEXT, `messageType` TEXT NOT NULL, `content` TEXT NOT NULL, `localMediaPath` TEXT, `attachmentUrl` TEXT, `attachmentMeta` TEXT, `replyToServerId` INTEGER, `replyPreview` TEXT, `createdAt` INTEGER NOT NULL, `status` INTEGER NOT NULL, `recalled` INTEGER NOT NULL, `recalledBy` INTEGER, `recalledByName` TEXT, `readCount` INTEGER NOT NULL, `mentionsJson` TEXT, `cardRefId` INTEGER)")
        // This unique index is on a nullable column. SQLite treats NULLs as distinct, so any
        // number of rows without a serverId can coexist. Two rows carrying the same serverId
        // violate the constraint, and the write fails or follows the DAO's conflict strategy.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_im_message_serverId` ON `im_message` (`serverId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_im_message_clientMsgId` ON `im_message` (`clientMsgId`)")
        // Composite index ordered conversationId, then serverId. Queries that filter by
        // conversationId and sort or range over serverId can be served from it. A lookup by
        // serverId alone relies on the unique index above instead.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_message_conversationId_serverId` ON `im_message` (`conversationId`, `serverId`)")
        // Non-unique, so several messages may share the same cardRefId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_message_cardRefId` ON `im_message` (`cardRefId`)")
        // One row per userId; displayName and cachedAt are both required, so a cached name is
        // always stored with the time it was cached.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_user_cache` (`userId` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_sync_state` (`id` INTEGER NOT NULL, `lastSyncedMessageId` INTEGER NOT NULL, `lastSyncAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Three-part primary key, so the same serverId can be recorded once per identityId and
        // conversationId pair. Inserting the same triple twice hits the key constraint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_local_message_deletion` (`identityId` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `serverId` INTEGER NOT NULL, PRIMARY KEY(`identityId`, `conversationId`, `serverId`))")
        // Keyed by account, identity and conversation together. One conversation can therefore
        // carry separate archived and dismissed flags for each accountId and identityId pair.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_local_conversation_state` (`accountId` INTEGER NOT NULL, `identityId` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `dismissed` INTEGER NOT NULL, PRIMARY KEY(`accountId`, `identityId`, `conversationId`))")
        // Room's bookkeeping table is absent from dropAllTables, the tracker list and
        // clearAllTables, so it survives all three.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The row with id 42 holds the identity hash that Room compares on each open, and it
        // equals the first hash passed to RoomOpenDelegate. If a file opened at the same version
        // holds a different hash, Room refuses to use it.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '692fc2214c30442f5a5933252d1fc5e6')")
      }

      // Drops the six data tables. Their indices go with them, because SQLite removes a table's
      // indices when the table is dropped. room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `im_conversation`")
        connection.execSQL("DROP TABLE IF EXISTS `im_message`")
        connection.execSQL("DROP TABLE IF EXISTS `im_user_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `im_sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `im_local_message_deletion`")
        connection.execSQL("DROP TABLE IF EXISTS `im_local_conversation_state`")
      }

      // Runs on every open, after creation or migration. It sets up invalidation tracking on this
      // connection, so that observers of the tables named in createInvalidationTracker are told
      // about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears FTS sync triggers before migrations run. No FTS tables are declared in this schema,
      // so the call only removes such triggers if the file already contains them.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      // Nothing beyond createAllTables runs when the file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // No extra step runs after migrations; the schema check is left to onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, in the same order as createAllTables, builds the expected TableInfo and
      // reads the live one with TableInfo.read. At the first difference it returns a failed result
      // holding both dumps, and it returns success only when all six match. Room reports the
      // failure as an error while opening. A migration that leaves any column, key position,
      // default or index different therefore blocks the database.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsImConversation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, declared type, notNull, primary-key position and default value.
        // Position 1 marks id as the only key column; the 0 on every column below means it is
        // outside the key.
        _columnsImConversation.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false mirrors the nullable otherUserId column in the DDL, and changing either
        // side alone produces a mismatch.
        _columnsImConversation.put("otherUserId", TableInfo.Column("otherUserId", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("announcement", TableInfo.Column("announcement", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("memberRole", TableInfo.Column("memberRole", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("mutedUntil", TableInfo.Column("mutedUntil", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("muteAll", TableInfo.Column("muteAll", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("lastReadMessageId",
            TableInfo.Column("lastReadMessageId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("peerLastReadMessageId",
            TableInfo.Column("peerLastReadMessageId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("readersJson", TableInfo.Column("readersJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("lastMessagePreview",
            TableInfo.Column("lastMessagePreview", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("lastMessageType", TableInfo.Column("lastMessageType", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("lastMessageAt", TableInfo.Column("lastMessageAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("canManage", TableInfo.Column("canManage", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("sortKey", TableInfo.Column("sortKey", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("notifyMode", TableInfo.Column("notifyMode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("mentionUnread", TableInfo.Column("mentionUnread", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("storeId", TableInfo.Column("storeId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("customerUserId", TableInfo.Column("customerUserId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("otherUserName", TableInfo.Column("otherUserName", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("otherUserAvatarUrl",
            TableInfo.Column("otherUserAvatarUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("avatarMembersJson",
            TableInfo.Column("avatarMembersJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImConversation.put("publicChannelKey",
            TableInfo.Column("publicChannelKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // "0" is the text of the DEFAULT clause in the DDL. Every other column passes null because
        // it has no default, and a differing default string counts as a mismatch.
        _columnsImConversation.put("platformSupport",
            TableInfo.Column("platformSupport", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys and no secondary indices are expected for im_conversation, so both sets
        // stay empty.
        val _foreignKeysImConversation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImConversation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImConversation: TableInfo = TableInfo("im_conversation", _columnsImConversation,
            _foreignKeysImConversation, _indicesImConversation)
        // Reads the live columns, foreign keys and indices of the table through the open
        // connection. A table that is absent reads back with no columns and so fails the
        // comparison.
        val _existingImConversation: TableInfo = TableInfo.read(connection, "im_conversation")
        if (!_infoImConversation.equals(_existingImConversation)) {
          // The message starts with the table name and its entity class, then prints the expected
          // and found layouts, so both sides can be compared in the log.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |im_conversation(com.elvozo.app.chat.data.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoImConversation + """
              |
              | Found:
              |""".trimMargin() + _existingImConversation)
        }
        val _columnsImMessage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // localId is the key at position 1; serverId on the next line is only an indexed, nullable
        // column.
        _columnsImMessage.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("clientMsgId", TableInfo.Column("clientMsgId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("senderId", TableInfo.Column("senderId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("senderName", TableInfo.Column("senderName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("messageType", TableInfo.Column("messageType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("localMediaPath", TableInfo.Column("localMediaPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("attachmentUrl", TableInfo.Column("attachmentUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("attachmentMeta", TableInfo.Column("attachmentMeta", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("replyToServerId", TableInfo.Column("replyToServerId", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("replyPreview", TableInfo.Column("replyPreview", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("status", TableInfo.Column("status", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("recalled", TableInfo.Column("recalled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("recalledBy", TableInfo.Column("recalledBy", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("recalledByName", TableInfo.Column("recalledByName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("readCount", TableInfo.Column("readCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("mentionsJson", TableInfo.Column("mentionsJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("cardRefId", TableInfo.Column("cardRefId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImMessage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index checks compare name, uniqueness, column list and sort orders, so each entry must
        // mirror its CREATE INDEX statement. For example, index_im_message_serverId is unique over
        // serverId, ascending.
        _indicesImMessage.add(TableInfo.Index("index_im_message_serverId", true,
            listOf("serverId"), listOf("ASC")))
        _indicesImMessage.add(TableInfo.Index("index_im_message_clientMsgId", true,
            listOf("clientMsgId"), listOf("ASC")))
        // Two columns need two sort orders, one per column, listed in the same sequence as the
        // DDL's (conversationId, serverId).
        _indicesImMessage.add(TableInfo.Index("index_im_message_conversationId_serverId", false,
            listOf("conversationId", "serverId"), listOf("ASC", "ASC")))
        _indicesImMessage.add(TableInfo.Index("index_im_message_cardRefId", false,
            listOf("cardRefId"), listOf("ASC")))
        val _infoImMessage: TableInfo = TableInfo("im_message", _columnsImMessage,
            _foreignKeysImMessage, _indicesImMessage)
        val _existingImMessage: TableInfo = TableInfo.read(connection, "im_message")
        if (!_infoImMessage.equals(_existingImMessage)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |im_message(com.elvozo.app.chat.data.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoImMessage + """
              |
              | Found:
              |""".trimMargin() + _existingImMessage)
        }
        val _columnsImUserCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImUserCache.put("userId", TableInfo.Column("userId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImUserCache.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImUserCache.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImUserCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImUserCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImUserCache: TableInfo = TableInfo("im_user_cache", _columnsImUserCache,
            _foreignKeysImUserCache, _indicesImUserCache)
        val _existingImUserCache: TableInfo = TableInfo.read(connection, "im_user_cache")
        if (!_infoImUserCache.equals(_existingImUserCache)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |im_user_cache(com.elvozo.app.chat.data.UserCacheEntity).
              | Expected:
              |""".trimMargin() + _infoImUserCache + """
              |
              | Found:
              |""".trimMargin() + _existingImUserCache)
        }
        val _columnsImSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImSyncState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImSyncState.put("lastSyncedMessageId",
            TableInfo.Column("lastSyncedMessageId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsImSyncState.put("lastSyncAt", TableInfo.Column("lastSyncAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImSyncState: TableInfo = TableInfo("im_sync_state", _columnsImSyncState,
            _foreignKeysImSyncState, _indicesImSyncState)
        val _existingImSyncState: TableInfo = TableInfo.read(connection, "im_sync_state")
        if (!_infoImSyncState.equals(_existingImSyncState)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |im_sync_state(com.elvozo.app.chat.data.SyncStateEntity).
              | Expected:
              |""".trimMargin() + _infoImSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingImSyncState)
        }
        val _columnsImLocalMessageDeletion: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1, 2 and 3 follow the order of PRIMARY KEY(identityId, conversationId,
        // serverId). Swapping two positions would fail the check even though the same columns are
        // keyed.
        _columnsImLocalMessageDeletion.put("identityId", TableInfo.Column("identityId", "INTEGER",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImLocalMessageDeletion.put("conversationId", TableInfo.Column("conversationId",
            "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImLocalMessageDeletion.put("serverId", TableInfo.Column("serverId", "INTEGER", true,
            3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImLocalMessageDeletion: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImLocalMessageDeletion: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImLocalMessageDeletion: TableInfo = TableInfo("im_local_message_deletion",
            _columnsImLocalMessageDeletion, _foreignKeysImLocalMessageDeletion,
            _indicesImLocalMessageDeletion)
        val _existingImLocalMessageDeletion: TableInfo = TableInfo.read(connection,
            "im_local_message_deletion")
        if (!_infoImLocalMessageDeletion.equals(_existingImLocalMessageDeletion)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |im_local_message_deletion(com.elvozo.app.chat.data.LocalMessageDeletionEntity).
              | Expected:
              |""".trimMargin() + _infoImLocalMessageDeletion + """
              |
              | Found:
              |""".trimMargin() + _existingImLocalMessageDeletion)
        }
        val _columnsImLocalConversationState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // accountId, identityId and conversationId take positions 1, 2 and 3, matching the order
        // of their PRIMARY KEY clause.
        _columnsImLocalConversationState.put("accountId", TableInfo.Column("accountId", "INTEGER",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImLocalConversationState.put("identityId", TableInfo.Column("identityId", "INTEGER",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImLocalConversationState.put("conversationId",
            TableInfo.Column("conversationId", "INTEGER", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        // archived and dismissed have position 0, so they are plain non-null flags outside the
        // key.
        _columnsImLocalConversationState.put("archived", TableInfo.Column("archived", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImLocalConversationState.put("dismissed", TableInfo.Column("dismissed", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImLocalConversationState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImLocalConversationState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImLocalConversationState: TableInfo = TableInfo("im_local_conversation_state",
            _columnsImLocalConversationState, _foreignKeysImLocalConversationState,
            _indicesImLocalConversationState)
        val _existingImLocalConversationState: TableInfo = TableInfo.read(connection,
            "im_local_conversation_state")
        if (!_infoImLocalConversationState.equals(_existingImLocalConversationState)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |im_local_conversation_state(com.elvozo.app.chat.data.LocalConversationStateEntity).
              | Expected:
              |""".trimMargin() + _infoImLocalConversationState + """
              |
              | Found:
              |""".trimMargin() + _existingImLocalConversationState)
        }
        // Reached only when all six tables matched their expected layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The six tables have no FTS shadow tables and there are no views, so both maps stay empty.
   * Observed queries on any listed table are rerun when a write touches it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "im_conversation", "im_message",
        "im_user_cache", "im_sync_state", "im_local_message_deletion",
        "im_local_conversation_state")
  }

  /**
   * Passing false tells performClear there are no foreign keys to suspend before deleting. Rows in
   * all six tables are removed, while the tables themselves and room_master_table remain.
   */
  public override fun clearAllTables() {
    super.performClear(false, "im_conversation", "im_message", "im_user_cache", "im_sync_state",
        "im_local_message_deletion", "im_local_conversation_state")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports through
   * getRequiredConverters. Room checks this map against the converters supplied when the database
   * is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserCacheDao::class, UserCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncStateDao::class, SyncStateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list, so any move to version 10 relies on migrations passed in when the
       * database is built, or on destructive fallback.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Resolves the lazy on the first call; later calls return the same ConversationDao_Impl.
   */
  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun userCacheDao(): UserCacheDao = _userCacheDao.value

  public override fun syncStateDao(): SyncStateDao = _syncStateDao.value
}
