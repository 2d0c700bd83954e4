/*
 * Immutable value describing one marketing profile resource: its identity, display labels, and
 * readiness flags for preview, enrollment and samples, plus an action; most optional fields
 * default to empty strings, false or NONE.
 */
package com.elvozo.app.nativeapp.marketing

/**
 * As a data class, equality and copy() cover every field, so changing one flag means copying the
 * record with that field replaced.
 */
data class NativeMarketingProfileResource(
    val id: String,
    val name: String,
    val kind: String,
    val previewPath: String,
    val statusLabel: String,
    val statusDetail: String,
    val previewReady: Boolean,
    val previewStatus: String = "",
    val enrollmentReady: Boolean,
    val rawStatus: String = "",
    val uploadId: String = "",
    val enrollmentId: String = "",
    val errorMessage: String = "",
    val action: NativeMarketingProfileAction = NativeMarketingProfileAction.NONE,
    val realProfile: Boolean = false,
    val sampleReady: Boolean = false,
    val sampleStatus: String = "",
    val createdAt: String = "",
)
