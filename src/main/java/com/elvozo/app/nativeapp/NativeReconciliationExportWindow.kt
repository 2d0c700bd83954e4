/*
 * Carries an export's store, date range and category filter together with its loaded records.
 */
package com.elvozo.app.nativeapp

internal data class NativeReconciliationExportWindow(
    val storeId: Long,
    val from: String,
    val to: String,
    val category: String,
    val records: List<NativeReconciliationRecord>
)
