/*
 * Holds one page of learning products, a nullable next-page cursor, a more-pages flag and an
 * optional coin balance.
 */
package com.elvozo.app.nativeapp

data class NativeLearningPage(
    val products: List<NativeLearningProduct>,
    val nextCursor: Long?,
    val hasMore: Boolean,
    val coinBalance: Int?,
)
