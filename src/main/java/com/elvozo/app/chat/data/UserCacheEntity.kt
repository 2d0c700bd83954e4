package com.elvozo.app.chat.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** userId→displayName 的本地缓存。 */
@Entity(tableName = "im_user_cache")
data class UserCacheEntity(
    @PrimaryKey val userId: Long,
    val displayName: String,
    val cachedAt: Long,
)
