/*
 * Holds one promotion tier: a cent range with nullable maximum, plus commission cents.
 */
package com.elvozo.app.nativeapp

data class NativePromotionTier(
    val key: String,
    val minCents: Long,
    val maxCents: Long?,
    val commissionCents: Long,
)
