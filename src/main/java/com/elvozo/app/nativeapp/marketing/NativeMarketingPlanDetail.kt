package com.elvozo.app.nativeapp.marketing

/** One labelled line of a copy plan (a role or a scene), shown by NativeMarketingCopyPlanView. */
data class NativeMarketingPlanDetail(val label: String, val value: String)
