/*
 * Holds one metric's nullable number, unit, sample count, status, definition and raw JSON sources.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeStaffEvaluationMetric(
    val key: String,
    val value: Number?,
    val unit: String,
    val sampleCount: Long,
    val status: String,
    val definition: String,
    val sources: List<JSONObject>
)
