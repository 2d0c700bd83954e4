/*
 * Defines the Room chat database, keeps one open instance per file name, and upgrades older files
 * to schema version 10. get opens a fixed shared file, and forAccount opens a file named after the
 * account id. Both pass through named, which builds the database once with every migration
 * registered. Later calls get the cached instance back.
 */
package com.elvozo.app.chat.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

/**
 * 聊天本地库（Room）。按账号分库：forAccount 以 accountId 命名数据库文件。
 */
@Database(
    entities = [
        UserCacheEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        SyncStateEntity::class,
        LocalMessageDeletionEntity::class,
        LocalConversationStateEntity::class
    ],
    version = 10,
    exportSchema = false
)
/**
 * When a file on disk has an older version, Room applies the registered migrations one after
 * another until the schema reaches version 10.
 */
abstract class ChatDatabase : RoomDatabase() {

    abstract fun userCacheDao(): UserCacheDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun syncStateDao(): SyncStateDao

    companion object {
        // 已打开的数据库，按文件名缓存。
        private val instances = mutableMapOf<String, ChatDatabase>()

        fun get(ctx: Context): ChatDatabase = named(ctx, "elvozo_im.db")

        /** One database file per account. */
        fun forAccount(ctx: Context, accountId: Long): ChatDatabase {
            // A negative id throws IllegalArgumentException. Account 42 opens
            // elvozo_im_account_42.db.
            require(accountId >= 0L)
            return named(ctx, "elvozo_im_account_$accountId.db")
        }

        private fun named(ctx: Context, name: String): ChatDatabase {
            // The lock on the companion means concurrent callers asking for the same name build
            // only one instance. Later callers get the cached one whatever Context they pass.
            return synchronized(this) {
                // Using applicationContext keeps the cached database from holding on to a caller's
                // Activity.
                instances[name] ?: Room.databaseBuilder(
                    ctx.applicationContext, ChatDatabase::class.java, name
                )
                // v3：会话表加 置顶/通知模式/@我未读，消息表加 @ 数据。
                .addMigrations(object : androidx.room.migration.Migration(2, 3) {
                    override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                        // These NOT NULL columns carry defaults, so existing rows get pinned 0,
                        // notifyMode 'all' and mentionUnread 0.
                        db.execSQL("ALTER TABLE im_conversation ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE im_conversation ADD COLUMN notifyMode TEXT NOT NULL DEFAULT 'all'")
                        db.execSQL("ALTER TABLE im_conversation ADD COLUMN mentionUnread INTEGER NOT NULL DEFAULT 0")
                        db.execSQL("ALTER TABLE im_message ADD COLUMN mentionsJson TEXT NULL")
                    }
                })
                // v4：消息表加 cardRefId 及其索引。
                .addMigrations(object : androidx.room.migration.Migration(3, 4) {
                    override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                        db.execSQL("ALTER TABLE im_message ADD COLUMN cardRefId INTEGER NULL")
                        // IF NOT EXISTS keeps this step harmless if the index is already present.
                        // The name follows Room's index_table_column pattern.
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_im_message_cardRefId ON im_message (cardRefId)")
                    }
                })
                // v5：会话表加 storeId/customerUserId/otherUserName。
                .addMigrations(object : androidx.room.migration.Migration(4, 5) {
                    override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                        // These columns are nullable and have no default, so existing
                        // conversations get NULL in them.
                        db.execSQL("ALTER TABLE im_conversation ADD COLUMN storeId INTEGER NULL")
                        db.execSQL("ALTER TABLE im_conversation ADD COLUMN customerUserId INTEGER NULL")
                        db.execSQL("ALTER TABLE im_conversation ADD COLUMN otherUserName TEXT NULL")
                    }
                })
                .addMigrations(MIGRATION_5_6)
                .addMigrations(MIGRATION_6_7)
                .addMigrations(MIGRATION_7_8)
                .addMigrations(MIGRATION_8_9)
                .addMigrations(MIGRATION_9_10)
                .build().also { instances[name] = it }
            }
        }

        // v6：会话表加对方头像与多头像成员数据。
        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            // Both columns are nullable, so rows from before the upgrade have no avatar data until
            // new values are written.
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE im_conversation ADD COLUMN otherUserAvatarUrl TEXT NULL")
                db.execSQL("ALTER TABLE im_conversation ADD COLUMN avatarMembersJson TEXT NULL")
            }
        }

        // v7：会话表加公共频道键。
        val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Existing conversations get NULL here, which means they have no public channel
                // key.
                db.execSQL("ALTER TABLE im_conversation ADD COLUMN publicChannelKey TEXT NULL")
            }
        }

        // v8：本地消息删除记录表。
        val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // The composite key allows one row per identity, conversation and server message
                // id.
                db.execSQL("CREATE TABLE IF NOT EXISTS im_local_message_deletion (identityId INTEGER NOT NULL, conversationId INTEGER NOT NULL, serverId INTEGER NOT NULL, PRIMARY KEY(identityId,conversationId,serverId))")
            }
        }

        // v9：本地会话状态表（归档/移除）。
        val MIGRATION_8_9: Migration = object : Migration(8, 9) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // archived and dismissed are stored as INTEGER columns without defaults, so every
                // insert must supply both. Rows are keyed by account, identity and conversation.
                db.execSQL("CREATE TABLE IF NOT EXISTS im_local_conversation_state (accountId INTEGER NOT NULL, identityId INTEGER NOT NULL, conversationId INTEGER NOT NULL, archived INTEGER NOT NULL, dismissed INTEGER NOT NULL, PRIMARY KEY(accountId,identityId,conversationId))")
            }
        }

        // v10：会话表加 platformSupport 列。
        val MIGRATION_9_10: Migration = object : Migration(9, 10) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Existing conversations get platformSupport 0.
                db.execSQL("ALTER TABLE im_conversation ADD COLUMN platformSupport INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
