/*
 * Checks the chat database in two ways. The first test writes a version-9 file by hand with raw
 * SQLite under the name ChatDatabase.get opens, so Room must migrate it on first access. It then
 * checks that a stored conversation survives with its values and a default for the new
 * platformSupport column. The second test uses a fresh in-memory database to check when a locally
 * dismissed conversation may be restored. It covers the dismiss state, the stored messages and the
 * local message deletions.
 */
package com.elvozo.app.chat

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.elvozo.app.chat.data.ChatDatabase
import com.elvozo.app.chat.data.ConversationEntity
import com.elvozo.app.chat.data.LocalConversationStateEntity
import com.elvozo.app.chat.data.LocalMessageDeletionEntity
import com.elvozo.app.chat.data.MessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The chat database: its schema after the migrations, and the local dismiss/restore rule. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatDatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aVersion9FileMigratesToTheSchemaTheDaosRead() {
        // The version-9 tables: im_conversation before platformSupport, the rest as they are now.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("elvozo_im.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE `im_conversation` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `otherUserId` INTEGER, `announcement` TEXT, `memberRole` TEXT NOT NULL, `memberCount` INTEGER NOT NULL, `mutedUntil` INTEGER, `muteAll` INTEGER NOT NULL, `lastReadMessageId` INTEGER NOT NULL, `peerLastReadMessageId` INTEGER, `readersJson` TEXT, `unreadCount` INTEGER NOT NULL, `lastMessagePreview` TEXT, `lastMessageType` TEXT, `lastMessageAt` INTEGER, `canManage` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sortKey` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `notifyMode` TEXT NOT NULL, `mentionUnread` INTEGER NOT NULL, `storeId` INTEGER, `customerUserId` INTEGER, `otherUserName` TEXT, `otherUserAvatarUrl` TEXT, `avatarMembersJson` TEXT, `publicChannelKey` TEXT, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `im_message` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER, `clientMsgId` TEXT NOT NULL, `conversationId` INTEGER NOT NULL, `senderId` INTEGER NOT NULL, `senderName` TEXT, `messageType` TEXT NOT NULL, `content` TEXT NOT NULL, `localMediaPath` TEXT, `attachmentUrl` TEXT, `attachmentMeta` TEXT, `replyToServerId` INTEGER, `replyPreview` TEXT, `createdAt` INTEGER NOT NULL, `status` INTEGER NOT NULL, `recalled` INTEGER NOT NULL, `recalledBy` INTEGER, `recalledByName` TEXT, `readCount` INTEGER NOT NULL, `mentionsJson` TEXT, `cardRefId` INTEGER)")
            db.execSQL("CREATE UNIQUE INDEX `index_im_message_serverId` ON `im_message` (`serverId`)")
            db.execSQL("CREATE UNIQUE INDEX `index_im_message_clientMsgId` ON `im_message` (`clientMsgId`)")
            db.execSQL("CREATE INDEX `index_im_message_conversationId_serverId` ON `im_message` (`conversationId`, `serverId`)")
            db.execSQL("CREATE INDEX `index_im_message_cardRefId` ON `im_message` (`cardRefId`)")
            db.execSQL("CREATE TABLE `im_user_cache` (`userId` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
            db.execSQL("CREATE TABLE `im_sync_state` (`id` INTEGER NOT NULL, `lastSyncedMessageId` INTEGER NOT NULL, `lastSyncAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE im_local_message_deletion (identityId INTEGER NOT NULL, conversationId INTEGER NOT NULL, serverId INTEGER NOT NULL, PRIMARY KEY(identityId,conversationId,serverId))")
            db.execSQL("CREATE TABLE im_local_conversation_state (accountId INTEGER NOT NULL, identityId INTEGER NOT NULL, conversationId INTEGER NOT NULL, archived INTEGER NOT NULL, dismissed INTEGER NOT NULL, PRIMARY KEY(accountId,identityId,conversationId))")
            // The values follow the column order above. unreadCount is 3 and pinned is 1, so the
            // migration has to carry existing values over, not just the row.
            db.execSQL("INSERT INTO im_conversation VALUES (7, 'direct', 'Bob', 2, NULL, 'member', 2, NULL, 0, 0, NULL, NULL, 3, 'hi', 'text', NULL, 0, 0, 0, 1, 'all', 0, NULL, NULL, 'Bob', NULL, NULL, NULL)")
            // Setting version 9 on the raw file makes Room run the migrations from 9 to the
            // current version when ChatDatabase.get opens it.
            db.version = 9
        }
        // single() also checks that the migration neither dropped nor duplicated the row.
        val migrated = runBlocking { ChatDatabase.get(app).conversationDao().allOnce() }.single()
        assertEquals(3, migrated.unreadCount)
        // platformSupport does not exist in the version-9 table, so the migrated row must read it
        // as false.
        assertFalse(migrated.platformSupport)
    }

    @Test
    fun aDismissedConversationComesBackOnlyWhenAllItsMessagesAreDeletedHere() = runBlocking {
        // A built in-memory database starts at the current schema, so no migrations run here.
        val db = Room.inMemoryDatabaseBuilder(app, ChatDatabase::class.java).build()
        val conversations = db.conversationDao()
        conversations.upsert(ConversationEntity(5, "group", "彩友群"))
        // The dismiss state and every visibleOnce call below use the same pair (1, 0), so they
        // describe the same account and identity.
        conversations.dismiss(LocalConversationStateEntity(1, 0, 5, dismissed = true))
        assertEquals(emptyList<Long>(), conversations.visibleOnce(1, 0).map { it.id })
        // Conversation 5 now has one message with server id 9 that has not been deleted locally.
        db.messageDao().insert(MessageEntity(serverId = 9, clientMsgId = "c9", conversationId = 5, senderId = 2, messageType = "text", createdAt = 1))
        conversations.restoreAvailable(1, 0, 5)
        // Restore is refused while any message of the conversation is still present here.
        assertEquals(emptyList<Long>(), conversations.visibleOnce(1, 0).map { it.id })
        // Recording message 9 of conversation 5 as deleted here leaves no undeleted message, so
        // the next restoreAvailable is allowed to bring the conversation back.
        db.messageDao().rememberLocalDeletion(LocalMessageDeletionEntity(0, 5, 9))
        conversations.restoreAvailable(1, 0, 5)
        assertEquals(listOf(5L), conversations.visibleOnce(1, 0).map { it.id })
        db.close()
    }
}
