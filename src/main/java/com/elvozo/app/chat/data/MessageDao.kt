/*
 * Declares the Room queries for chat messages in im_message and for per-identity local deletions
 * in im_local_message_deletion. Most reads add a NOT EXISTS check against the deletion table, so a
 * message that the given identity removed locally stays hidden. That check matches on conversation
 * and serverId, so a row with a NULL serverId never matches and is never hidden. Writes to
 * im_message go through insert and update by localId. rememberLocalDeletion only records a hide
 * and leaves im_message alone.
 */
package com.elvozo.app.chat.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface MessageDao {
    /**
     * Returns the new rowid. ABORT makes a constraint conflict throw instead of replacing the
     * stored row, so callers must deal with duplicates themselves.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(m: MessageEntity): Long

    /**
     * Matches by primary key and rewrites every column. An entity whose localId has no stored row
     * changes nothing.
     */
    @Update
    suspend fun update(m: MessageEntity)

    /**
     * Any im_local_message_deletion rows for that message stay in place.
     */
    @Query("DELETE FROM im_message WHERE localId = :id")
    suspend fun deleteByLocalId(id: Long)

    /**
     * Removes every message in the conversation but leaves that conversation's deletion records
     * untouched.
     */
    @Query("DELETE FROM im_message WHERE conversationId = :cid")
    suspend fun deleteByConversation(cid: Long)

    /**
     * A conflicting row is skipped silently rather than throwing, so recording the same deletion
     * twice is harmless.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun rememberLocalDeletion(row: LocalMessageDeletionEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM im_local_message_deletion WHERE identityId = :identityId AND conversationId = :cid AND serverId = :serverId)")
    suspend fun isLocallyDeleted(identityId: Long, cid: Long, serverId: Long): Boolean

    /**
     * Returns null when no row qualifies. Rows with senderId 0 are excluded along with the
     * caller's own.
     */
    @Query("SELECT senderId FROM im_message WHERE conversationId = :cid AND senderId != 0 AND senderId != :me ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestOtherSender(cid: Long, me: Long): Long?

    @Query("SELECT * FROM im_message WHERE localId = :id")
    suspend fun byLocalId(id: Long): MessageEntity?

    @Query("SELECT * FROM im_message WHERE serverId = :id")
    suspend fun byServerId(id: Long): MessageEntity?

    @Query("SELECT * FROM im_message WHERE conversationId = :cid AND clientMsgId = :cm LIMIT 1")
    suspend fun byClientMsgId(cid: Long, cm: String): MessageEntity?

    @Query("SELECT * FROM im_message WHERE conversationId = :cid AND messageType = :type AND cardRefId = :ref AND senderId != 0 LIMIT 1")
    suspend fun byCardRef(cid: Long, type: String, ref: Long): MessageEntity?

    // 分页规则：最新一页按 createdAt，更早分页按 serverId。
    @Query("SELECT m.* FROM im_message m WHERE m.conversationId = :cid AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId = :identityId AND d.conversationId = :cid AND d.serverId = m.serverId) ORDER BY m.createdAt DESC, m.localId DESC LIMIT :limit")
    suspend fun latest(cid: Long, limit: Int, identityId: Long = 0): List<MessageEntity>

    /**
     * Rows with a NULL serverId fail the < test and never appear here. Example: before = 500 and
     * limit = 20 give up to 20 rows with serverId 499 and lower, highest first.
     */
    @Query("SELECT m.* FROM im_message m WHERE m.conversationId = :cid AND m.serverId < :before AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId = :identityId AND d.conversationId = :cid AND d.serverId = m.serverId) ORDER BY m.serverId DESC LIMIT :limit")
    suspend fun older(cid: Long, before: Long, limit: Int, identityId: Long = 0): List<MessageEntity>

    /**
     * Results come oldest first, unlike latest and older. Rows with a NULL serverId fail the >
     * test. Example: after = 0 returns every row whose serverId is above 0.
     */
    @Query("SELECT m.* FROM im_message m WHERE m.conversationId = :cid AND m.serverId = m.serverId AND serverId > :after AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId = :identityId AND d.conversationId = :cid AND d.serverId = m.serverId) ORDER BY createdAt ASC, localId ASC")
    suspend fun newerThan(cid: Long, after: Long, identityId: Long = 0): List<MessageEntity>

    /**
     * Ignores the deletion table, so locally deleted messages are included. Rows with serverId 0
     * or NULL are left out.
     */
    @Query("SELECT m.* FROM im_message m WHERE m.conversationId = :cid AND m.serverId != 0")
    suspend fun allIn(cid: Long): List<MessageEntity>

    /**
     * The same me value is used both as senderId and as the identity whose local deletions are
     * filtered out.
     */
    @Query("SELECT m.* FROM im_message m WHERE m.conversationId = :cid AND m.senderId = :me AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId = :me AND d.conversationId = :cid AND d.serverId = m.serverId)")
    suspend fun mineIn(cid: Long, me: Long): List<MessageEntity>

    /**
     * Ignores the deletion table and has no ordering, so the row order is whatever SQLite returns.
     */
    @Query("SELECT * FROM im_message WHERE conversationId = :cid AND status = 0")
    suspend fun pendingFor(cid: Long): List<MessageEntity>

    // 把停在"发送中"且早于 before 的消息标为失败。
    @Query("UPDATE im_message SET status = 2 WHERE conversationId = :cid AND status = 0 AND createdAt < :before")
    suspend fun failStaleSending(cid: Long, before: Long): Int

    /**
     * Skips recalled and locally deleted rows, then takes the newest by createdAt, with the higher
     * localId winning ties. Returns null if nothing remains.
     */
    @Query(
        "SELECT m.* FROM im_message m WHERE m.conversationId = :cid AND m.recalled = 0 " +
            "AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId = :identityId AND d.conversationId = m.conversationId AND d.serverId = m.serverId) " +
            "ORDER BY m.createdAt DESC, m.localId DESC LIMIT 1",
    )
    suspend fun latestNonRecalled(cid: Long, identityId: Long = 0): MessageEntity?

    @Query("SELECT m.* FROM im_message m WHERE m.conversationId = :cid AND m.recalled = 0 AND m.serverId != 0 AND NOT EXISTS (SELECT 1 FROM im_local_message_deletion d WHERE d.identityId = :identityId AND d.conversationId = m.conversationId AND d.serverId = m.serverId) AND m.content LIKE :like ORDER BY m.createdAt DESC LIMIT :limit")
    suspend fun searchLike(cid: Long, like: String, limit: Int, identityId: Long = 0): List<MessageEntity>

    /**
     * Returns null when the conversation holds no row with a nonzero serverId.
     */
    @Query("SELECT serverId FROM im_message WHERE conversationId = :cid AND serverId != 0 ORDER BY serverId ASC LIMIT 1")
    suspend fun oldestServerIdIn(cid: Long): Long?
}
