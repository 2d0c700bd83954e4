/*
 * Bundles reconciliation records with one store id, from and to strings and a category.
 */
package com.elvozo.app.nativeapp

internal data class NativeReconciliationSummary(
    val storeId: Long,
    val from: String,
    val to: String,
    val category: String,
    val records: List<NativeReconciliationRecord>,
)
