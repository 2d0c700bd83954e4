/*
 * Combines the points, cash, identity and rules objects into one immutable value; as a data class,
 * copy changes single parts.
 */
package com.elvozo.app.nativeapp

data class NativePromotionSummary(
    val points: NativePromotionPoints,
    val cash: NativePromotionCash,
    val identity: NativePromotionIdentity,
    val rules: NativePromotionRules,
)
