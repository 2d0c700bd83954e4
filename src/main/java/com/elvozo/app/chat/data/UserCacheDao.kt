/*
 * Room access to im_user_cache: upsert one cached display name, or fetch one by userId.
 */
package com.elvozo.app.chat.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface UserCacheDao {
    @Upsert suspend fun upsert(u: UserCacheEntity)
    @Query("SELECT * FROM im_user_cache WHERE userId = :id") suspend fun get(id: Long): UserCacheEntity?
}
