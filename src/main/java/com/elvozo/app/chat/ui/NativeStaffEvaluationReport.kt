/*
 * Holds one staff member's evaluation report, pairing the current period's metrics and score with
 * the previous period's, and keeping coverage, suggestion, decision, explanation, review and event
 * data as raw JSON objects.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

/**
 * Score, previous score, owner decision, staff explanation and review are nullable and may be
 * absent, while coverage and suggestion are always present.
 */
data class NativeStaffEvaluationReport(
    val id: Long,
    val storeId: Long,
    val staffUserId: Long,
    val staffName: String,
    val version: Long,
    val status: String,
    val period: NativeStaffEvaluationPeriod,
    val previous: NativeStaffEvaluationPeriod,
    val metrics: List<NativeStaffEvaluationMetric>,
    val previousMetrics: List<NativeStaffEvaluationMetric>,
    val comparable: Boolean,
    val score: Number?,
    val previousScore: Number?,
    val coverage: JSONObject,
    val exclusions: List<String>,
    val suggestion: JSONObject,
    val ownerDecision: JSONObject?,
    val staffExplanation: JSONObject?,
    val review: JSONObject?,
    val events: List<JSONObject>,
    val capabilities: NativeStaffEvaluationCapabilities
)
