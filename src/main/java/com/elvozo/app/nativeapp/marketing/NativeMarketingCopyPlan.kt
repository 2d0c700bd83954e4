/*
 * Immutable result handed out by the mapper: a headline, role details and scenes.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingCopyPlan(
    val headline: String,
    val people: List<NativeMarketingPlanDetail>,
    val scenes: List<NativeMarketingPlanScene>,
)
