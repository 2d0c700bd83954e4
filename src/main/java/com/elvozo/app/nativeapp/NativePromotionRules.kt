/*
 * Bundles the tier list with an integer hold-day count, tax note text and an integer level.
 */
package com.elvozo.app.nativeapp

data class NativePromotionRules(
    val tiers: List<NativePromotionTier>,
    val holdDays: Int,
    val taxNote: String,
    val level: Int,
)
