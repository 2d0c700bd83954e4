package com.elvozo.app.chat.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 同步游标：上次同步到的消息 id 与同步时间。 */
@Entity(tableName = "im_sync_state")
data class SyncStateEntity(
    @PrimaryKey val id: Int = 0,
    val lastSyncedMessageId: Long = 0,
    val lastSyncAt: Long = 0,
)
