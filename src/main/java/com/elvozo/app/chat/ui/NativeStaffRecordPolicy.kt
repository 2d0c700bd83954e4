/*
 * Carries one store's record settings and two permission flags; retentionDays may be null, unlike
 * queryRangeDays.
 */
package com.elvozo.app.chat.ui

data class NativeStaffRecordPolicy(
    val storeId: Long,
    val version: Long,
    val staffRecallSeconds: Int,
    val retentionDays: Long?,
    val retentionMode: String,
    val queryRangeDays: Long,
    val protectedCategories: List<String>,
    val canManagePolicy: Boolean,
    val canReviewRecords: Boolean
)
