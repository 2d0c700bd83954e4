package com.elvozo.app.nativeapp

/**
 * Only conditions is nullable, so conditionText is present even when no parsed conditions exist.
 */
data class NativeCustomResearchResult(
    val conditions: NativeCustomResearchConditions?,
    val conditionText: String,
    val combination: NativeCustomResearchCombination,
    val summary: NativeCustomResearchSummary,
    val timeline: List<NativeCustomResearchTimelineRow>,
    val aiSummary: List<String>,
    val aiQuestions: List<String>,
    val riskNotice: String,
    val notice: String,
)
