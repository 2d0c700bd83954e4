/*
 * Wraps one page of payouts with its page number, size, Long total and a more-pages flag.
 */
package com.elvozo.app.nativeapp

data class NativePromotionPayoutPage(
    val page: Int,
    val size: Int,
    val total: Long,
    val hasMore: Boolean,
    val items: List<NativePromotionPayout>,
)
