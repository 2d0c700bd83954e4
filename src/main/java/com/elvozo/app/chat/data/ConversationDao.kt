/*
 * Room access to conversation rows and to their local state for each identity. List queries limit
 * conversations to one account and identity and hide rows whose local state is dismissed, with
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
     * visible. Account and identity default to 0.
     */
    @Query(
        "SELECT conversations.* FROM conversations " +
            "LEFT JOIN local_conversation_states " +
            "ON local_conversation_states.accountId = conversations.accountId " +
            "AND local_conversation_states.identityId = conversations.identityId " +
            "AND local_conversation_states.conversationId = conversations.conversationId " +
            "WHERE conversations.accountId = :accountId " +
            "AND conversations.identityId = :identityId " +
            "AND (local_conversation_states.dismissed IS NULL " +
            "OR local_conversation_states.dismissed = 0) " +
            "ORDER BY conversations.pinned DESC, conversations.updatedAt DESC",
    )
    fun observeAll(accountId: Long = 0, identityId: Long = 0): Flow<List<ConversationEntity>>

    /**
     * Unlike the list queries, this one does not filter by account, identity or dismissal.
     */
    @Query("SELECT * FROM conversations WHERE conversationId = :id")
    fun observe(id: Long): Flow<ConversationEntity?>

    @Query(
        "SELECT conversations.* FROM conversations " +
            "LEFT JOIN local_conversation_states " +
            "ON local_conversation_states.accountId = conversations.accountId " +
            "AND local_conversation_states.identityId = conversations.identityId " +
            "AND local_conversation_states.conversationId = conversations.conversationId " +
            "WHERE conversations.accountId = :accountId " +
            "AND conversations.identityId = :identityId " +
            "AND (local_conversation_states.dismissed IS NULL " +
            "OR local_conversation_states.dismissed = 0) " +
            "ORDER BY conversations.pinned DESC, conversations.updatedAt DESC",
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
        "SELECT COALESCE(SUM(unreadCount), 0) FROM conversations " +
            "WHERE accountId = :accountId AND identityId = :identityId",
    )
    fun observeTotalUnread(accountId: Long = 0, identityId: Long = 0): Flow<Int>

    /**
     * Returns conversations for every account and identity.
     */
    @Query("SELECT * FROM conversations")
    suspend fun allOnce(): List<ConversationEntity>

    @Query(
        "SELECT COALESCE(SUM(unreadCount), 0) FROM conversations " +
            "WHERE accountId = :accountId AND identityId = :identityId",
    )
    suspend fun totalUnreadOnce(accountId: Long = 0, identityId: Long = 0): Int

    @Query("SELECT * FROM conversations WHERE conversationId = :id")
    suspend fun get(id: Long): ConversationEntity?

    @Query(
        "SELECT * FROM local_conversation_states " +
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
    @Query("UPDATE conversations SET unreadCount = 0 WHERE conversationId = :id")
    suspend fun clearUnread(id: Long)

    /** 写回会话对方的头像地址。 */
    @Query("UPDATE conversations SET otherUserAvatarUrl = :url WHERE conversationId = :id")
    suspend fun updateOtherUserAvatarUrl(
        id: Long,
        url: String?,
    )

    @Query("DELETE FROM conversations WHERE conversationId = :id")
    suspend fun delete(id: Long)

    /** 账号、登录身份和会话的私聊消息均须已被当前登录身份删除。 */
    @Query(
        """
        UPDATE local_conversation_states
        SET dismissed = 0
        WHERE accountId = :accountId
          AND identityId = :identityId
          AND conversationId = :cid
          AND NOT EXISTS (
            SELECT 1
            FROM messages
            LEFT JOIN local_message_deletions
              ON local_message_deletions.identityId = messages.identityId
             AND local_message_deletions.conversationId = messages.conversationId
             AND local_message_deletions.serverId = messages.serverId
            WHERE messages.accountId = local_conversation_states.accountId
              AND messages.identityId = local_conversation_states.identityId
              AND messages.conversationId = local_conversation_states.conversationId
              AND local_message_deletions.serverId IS NULL
          )
        """,
    )
    /**
     * Suppose messages 5 and 6 exist but only 5 is in local_message_deletions. NOT EXISTS then
     * finds 6, and nothing changes. When both are deleted, or there are no messages, dismissed
     * becomes 0. When there is no state row, nothing is updated.
     */
    suspend fun restoreAvailable(
        accountId: Long,
        identityId: Long,
        cid: Long,
    )
}
