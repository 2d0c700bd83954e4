/*
 * Groups report JSON data, totals, entry objects and whether export is allowed.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal data class NativeReconciliationReport(
    val data: JSONObject,
    val totals: JSONObject,
    val entries: List<JSONObject>,
    val canExport: Boolean
)
