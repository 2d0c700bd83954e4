/*
 * Pairs pricing rows by key with permission keys that need approval.
 */
package com.elvozo.app.nativeapp

internal data class NativeLotteryPricingCatalog(val rows: Map<String, NativeLotteryPricingRow>, val approvalKeys: List<String>)
