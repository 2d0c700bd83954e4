package com.elvozo.app.chat.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SyncStateDao_Impl(
  __db: RoomDatabase,
) : SyncStateDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfSyncStateEntity: EntityUpsertAdapter<SyncStateEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfSyncStateEntity = EntityUpsertAdapter<SyncStateEntity>(object :
        EntityInsertAdapter<SyncStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `im_sync_state` (`id`,`lastSyncedMessageId`,`lastSyncAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.lastSyncedMessageId)
        statement.bindLong(3, entity.lastSyncAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<SyncStateEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `im_sync_state` SET `id` = ?,`lastSyncedMessageId` = ?,`lastSyncAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.lastSyncedMessageId)
        statement.bindLong(3, entity.lastSyncAt)
        statement.bindLong(4, entity.id.toLong())
      }
    })
  }

  public override suspend fun upsert(s: SyncStateEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfSyncStateEntity.upsert(_connection, s)
  }

  public override suspend fun `get`(): SyncStateEntity? {
    val _sql: String = "SELECT * FROM im_sync_state WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLastSyncedMessageId: Int = getColumnIndexOrThrow(_stmt,
            "lastSyncedMessageId")
        val _columnIndexOfLastSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAt")
        val _result: SyncStateEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpLastSyncedMessageId: Long
          _tmpLastSyncedMessageId = _stmt.getLong(_columnIndexOfLastSyncedMessageId)
          val _tmpLastSyncAt: Long
          _tmpLastSyncAt = _stmt.getLong(_columnIndexOfLastSyncAt)
          _result = SyncStateEntity(_tmpId,_tmpLastSyncedMessageId,_tmpLastSyncAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
