/*
 * Picker contents with resources split into ready and pending lists; every field has a default,
 * and selectedId defaults to null.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingProfilePickerState(
    val ready: List<NativeMarketingProfileResource> = emptyList(),
    val pending: List<NativeMarketingProfileResource> = emptyList(),
    val selectedId: String? = null,
    val confirmLabel: String = "完成",
)
