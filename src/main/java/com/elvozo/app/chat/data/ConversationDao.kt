/*
 * Room access to conversation rows and to their local state for each identity. List queries read
 * the local state of one account and identity and hide rows whose state is dismissed, with
 * pinned rows first and then the newest update. Single-row reads and updates match on
 * conversationId alone. Upserting a LocalConversationStateEntity records a dismissal, and
 * restoreAvailable clears it only once every message in that conversation has a matching local
 * deletion.
 */
package com.elvozo.app.chat.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * The LEFT JOIN keeps conversations that have no state row, and a NULL dismissed counts as
     * visible. Account and identity default to 0; the database file itself is per identity.
     */
    @Query(
        "SELECT im_conversation.* FROM im_conversation " +
            "LEFT JOIN im_local_conversation_state " +
            "ON im_local_conversation_state.accountId = :accountId " +
            "AND im_local_conversation_state.identityId = :identityId " +
            "AND im_local_conversation_state.conversationId = im_conversation.id " +
            "WHERE (im_local_conversation_state.dismissed IS NULL " +
            "OR im_local_conversation_state.dismissed = 0) " +
            "ORDER BY im_conversation.pinned DESC, im_conversation.updatedAt DESC",
    )
    fun observeAll(accountId: Long = 0, identityId: Long = 0): Flow<List<ConversationEntity>>

    /**
     * Unlike the list queries, this one does not filter by account, identity or dismissal.
     */
    @Query("SELECT * FROM im_conversation WHERE id = :id")
    fun observe(id: Long): Flow<ConversationEntity?>

    @Query(
        "SELECT im_conversation.* FROM im_conversation " +
            "LEFT JOIN im_local_conversation_state " +
            "ON im_local_conversation_state.accountId = :accountId " +
            "AND im_local_conversation_state.identityId = :identityId " +
            "AND im_local_conversation_state.conversationId = im_conversation.id " +
            "WHERE (im_local_conversation_state.dismissed IS NULL " +
            "OR im_local_conversation_state.dismissed = 0) " +
            "ORDER BY im_conversation.pinned DESC, im_conversation.updatedAt DESC",
    )
    /**
     * Uses the same filter and order as observeAll, but reads once instead of observing.
     */
    suspend fun visibleOnce(
        accountId: Long,
        identityId: Long,
    ): List<ConversationEntity>

    /**
     * COALESCE turns the NULL sum of zero rows into 0. Dismissed conversations still count.
     */
    @Query(
        "SELECT COALESCE(SUM(unreadCount), 0) FROM im_conversation",
    )
    fun observeTotalUnread(accountId: Long = 0, identityId: Long = 0): Flow<Int>

    /**
     * Returns conversations for every account and identity.
     */
    @Query("SELECT * FROM im_conversation")
    suspend fun allOnce(): List<ConversationEntity>

    @Query(
        "SELECT COALESCE(SUM(unreadCount), 0) FROM im_conversation",
    )
    suspend fun totalUnreadOnce(accountId: Long = 0, identityId: Long = 0): Int

    @Query("SELECT * FROM im_conversation WHERE id = :id")
    suspend fun get(id: Long): ConversationEntity?

    @Query(
        "SELECT * FROM im_local_conversation_state " +
            "WHERE accountId = :accountId AND identityId = :identityId " +
            "AND conversationId = :cid",
    )
    /**
     * Returns null when this triple has no state row.
     */
    suspend fun localState(
        accountId: Long,
        identityId: Long,
        cid: Long,
    ): LocalConversationStateEntity?

    @Upsert
    suspend fun upsert(c: ConversationEntity)

    /**
     * Replaces the whole state row, so archived is written along with dismissed.
     */
    @Upsert
    suspend fun dismiss(state: LocalConversationStateEntity)

    /**
     * Matches on conversationId alone, so every row with that id changes whatever its account.
     */
    @Query("UPDATE im_conversation SET unreadCount = 0 WHERE id = :id")
    suspend fun clearUnread(id: Long)

    /** 写回会话对方的头像地址。 */
    @Query("UPDATE im_conversation SET otherUserAvatarUrl = :url WHERE id = :id")
    suspend fun updateOtherUserAvatarUrl(
        id: Long,
        url: String?,
    )

    @Query("DELETE FROM im_conversation WHERE id = :id")
    suspend fun delete(id: Long)

    /** 账号、登录身份和会话的私聊消息均须已被当前登录身份删除。 */
    @Query(
        """
        UPDATE im_local_conversation_state
        SET dismissed = 0
        WHERE accountId = :accountId
          AND identityId = :identityId
          AND conversationId = :cid
          AND NOT EXISTS (
            SELECT 1
            FROM im_message
            LEFT JOIN im_local_message_deletion
              ON im_local_message_deletion.identityId = im_local_conversation_state.identityId
             AND im_local_message_deletion.conversationId = im_message.conversationId
             AND im_local_message_deletion.serverId = im_message.serverId
            WHERE im_message.conversationId = im_local_conversation_state.conversationId
              AND im_local_message_deletion.serverId IS NULL
          )
        """,
    )
    /**
     * Suppose messages 5 and 6 exist but only 5 is in im_local_message_deletion. NOT EXISTS then
     * finds 6, and nothing changes. When both are deleted, or there are no messages, dismissed
     * becomes 0. When there is no state row, nothing is updated.
     */
    suspend fun restoreAvailable(
        accountId: Long,
        identityId: Long,
        cid: Long,
    )
}
