/*
 * Reloads the asset list from the /assets endpoint into the activity's state, then redraws the
 * picker with the current selection.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingAssetPickerView
import kotlin.jvm.internal.Ref

internal suspend fun NativeProfessionalMarketingActivity.refreshAssets(
    selectedIds: MutableSet<String>,
    picker: Ref.ObjectRef<NativeMarketingAssetPickerView?>,
) {
    update(api.objectApi("/assets"))
    renderPicker(selectedIds, picker)
}
