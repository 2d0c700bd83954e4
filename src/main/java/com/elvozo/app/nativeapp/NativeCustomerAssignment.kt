/*
 * An immutable value pairing a duty key with an assigned staff user, status and update time.
 */
package com.elvozo.app.nativeapp

data class NativeCustomerAssignment(
  val dutyKey: String,
  val staffUserId: Long,
  val staffName: String,
  val status: String,
  val updatedAt: String
)
