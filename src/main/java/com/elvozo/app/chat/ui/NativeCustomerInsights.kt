/*
 * Holds one customer's parsed insight summary for a store: manual notes and tags, accepted and
 * suggested observations, revision history, capability flags and financial totals.
 */
package com.elvozo.app.chat.ui

internal data class NativeCustomerInsights(
    val storeId: Long,
    val customerId: Long,
    val revision: Long,
    val learningEnabled: Boolean,
    val notes: String,
    val tags: List<String>,
    val accepted: List<NativeCustomerObservation>,
    val suggestions: List<NativeCustomerObservation>,
    val versions: List<NativeInsightVersion>,
    val edit: Boolean,
    val learning: Boolean,
    val refresh: Boolean,
    val financial: NativeInsightFinancial,
)
