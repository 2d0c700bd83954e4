/*
 * Binds a LocalMessageDeletionEntity into an INSERT OR IGNORE on im_local_message_deletion, so a
 * conflicting duplicate is dropped without an error.
 */
package com.elvozo.app.chat.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ABSTRACT_CALLABLE_MEMBER_CALL_IN_CONSTRUCTOR", "DEPRECATION", "REDUNDANT_PROJECTION")
public class LocalMessageDeletionInsertAdapter : EntityInsertAdapter<LocalMessageDeletionEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `im_local_message_deletion` (`identityId`,`conversationId`,`serverId`) VALUES (?,?,?)"

  /**
   * Indexes 1 to 3 follow the column order in createQuery.
   */
  protected override fun bind(statement: SQLiteStatement, entity: LocalMessageDeletionEntity) {
    statement.bindLong(1, entity.identityId)
    statement.bindLong(2, entity.conversationId)
    statement.bindLong(3, entity.serverId)
  }
}
