/*
 * Bundles a list of rows with paging state; nextBeforeId may be null.
 */
package com.elvozo.app.chat.ui

data class NativeStaffRecordPage(
    val items: List<NativeStaffRecordRow>,
    val nextBeforeId: Long?,
    val hasMore: Boolean,
    val canReviewRecords: Boolean
)
