/*
 * Room access to sync state: get reads the row with id 0, and upsert writes a row by its id.
 */
package com.elvozo.app.chat.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SyncStateDao {
    @Upsert
    suspend fun upsert(s: SyncStateEntity)

    @Query("SELECT * FROM im_sync_state WHERE id = 0")
    suspend fun get(): SyncStateEntity?
}
