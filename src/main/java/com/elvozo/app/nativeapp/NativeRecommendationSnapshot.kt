/*
 * Holds one loaded page of recommendations with login state, notices, paging cursor and unread
 * review count; defaults mean no further page.
 */
package com.elvozo.app.nativeapp

internal data class NativeRecommendationSnapshot(
    val items: List<NativeRecommendationItem>,
    val availablePlays: List<String>,
    val authenticated: Boolean,
    val riskNotice: String,
    val coinNotice: String,
    val hasMore: Boolean = false,
    val nextBeforeId: Long? = null,
    val unreadReviewCount: Int = 0
)
