/*
 * Groups a store's status and priority counts, overdue and completed-today totals, raw JSON queue
 * entries and a notice text.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

data class NativeStoreDashboard(val storeId: Long, val statusCounts: Map<String, Int>, val priorityCounts: Map<String, Int>, val overdue: Int, val completedToday: Int, val queue: List<JSONObject>, val notice: String)
