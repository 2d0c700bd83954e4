/*
 * Immutable pairing of a scene title with its ordered details.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingPlanScene(
    val title: String,
    val details: List<NativeMarketingPlanDetail>,
)
