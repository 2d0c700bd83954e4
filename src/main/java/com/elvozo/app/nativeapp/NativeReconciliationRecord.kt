/*
 * One reconciliation record with its identity, status, version, raw payload and calculation JSON,
 * note and permission flags; sharedCalculation defaults to null and openingLocked to false.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal data class NativeReconciliationRecord(
    val id: Long,
    val storeId: Long,
    val businessDate: String,
    val category: String,
    val status: String,
    val version: Int,
    val payload: JSONObject,
    val calculation: JSONObject,
    val note: String,
    val permissions: NativeReconciliationPermissions,
    val sharedCalculation: JSONObject? = null,
    val openingLocked: Boolean = false
)
