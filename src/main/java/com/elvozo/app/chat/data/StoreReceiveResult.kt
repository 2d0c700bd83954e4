/*
 * Groups a reception ticket with a nullable reply message id and a replayed flag.
 */
package com.elvozo.app.chat.data

data class StoreReceiveResult(
  val ticket: StoreReceptionTicket,
  val replyMessageId: Long?,
  val replayed: Boolean,
)
