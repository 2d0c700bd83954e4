/*
 * Data class grouping a store id, a from–to string range, numeric totals and lists of raw org.json
 * JSONObject records.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

data class NativeStoreSalesSummary(
    val storeId: Long,
    val from: String,
    val to: String,
    val totalAmount: Double,
    val count: Int,
    val customerCount: Int,
    val sales: List<JSONObject>,
    val customerRanking: List<JSONObject>,
    val salespersonRanking: List<JSONObject>,
)
