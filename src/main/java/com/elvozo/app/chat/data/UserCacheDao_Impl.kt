/*
 * Implements UserCacheDao on a RoomDatabase and runs each call through performSuspending. upsert
 * passes the entity to an adapter that pairs an INSERT with an UPDATE keyed on userId, so an
 * existing userId is rewritten rather than duplicated. get binds the id into a SELECT, maps the
 * matching row, if any, into a UserCacheEntity, and closes the statement on every path.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
class UserCacheDao_Impl(
  __db: RoomDatabase,
) : UserCacheDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfUserCacheEntity: EntityUpsertAdapter<UserCacheEntity>
  init {
    this.__db = __db
    // The insert is tried first, and the update runs instead only when the insert hits a
    // primary-key conflict.
    this.__upsertAdapterOfUserCacheEntity = EntityUpsertAdapter<UserCacheEntity>(object :
        EntityInsertAdapter<UserCacheEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `im_user_cache` (`userId`,`displayName`,`cachedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserCacheEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.displayName)
        statement.bindLong(3, entity.cachedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<UserCacheEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `im_user_cache` SET `userId` = ?,`displayName` = ?,`cachedAt` = ? WHERE `userId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserCacheEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindText(2, entity.displayName)
        statement.bindLong(3, entity.cachedAt)
        // The fourth placeholder is the WHERE key, so the update targets the row with the same
        // userId.
        statement.bindLong(4, entity.userId)
      }
    })
  }

  /**
   * The flags mark this call as a write (not read-only) that runs inside a transaction.
   */
  public override suspend fun upsert(u: UserCacheEntity): Unit = performSuspending(__db, false,
      true) { __connection ->
    __upsertAdapterOfUserCacheEntity.upsert(__connection, u)
  }

  public override suspend fun `get`(id: Long): UserCacheEntity? {
    val _sql: String = "SELECT * FROM im_user_cache WHERE userId = ?"
    // The flags mark this call as read-only with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Columns are looked up by name, and a missing column throws.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: UserCacheEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = UserCacheEntity(_tmpUserId,_tmpDisplayName,_tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
