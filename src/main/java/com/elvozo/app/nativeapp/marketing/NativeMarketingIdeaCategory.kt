package com.elvozo.app.nativeapp.marketing

/** One inspiration category chip: its id, label and how many templates it holds. */
data class NativeMarketingIdeaCategory(val id: String, val label: String, val count: Int)
