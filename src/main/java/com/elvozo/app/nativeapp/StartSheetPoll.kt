/*
 * Polls the asset list while a dialog stays open and redraws the picker only when the asset data
 * changes. Polling stops when no mapped asset is queued or analyzing, or when a refresh fails.
 */
package com.elvozo.app.nativeapp

import android.app.Dialog
import com.elvozo.app.nativeapp.marketing.NativeMarketingAssetPickerView
import com.elvozo.app.nativeapp.marketing.NativeMarketingAssetStatus
import com.elvozo.app.nativeapp.marketing.NativeMarketingJsonMapper
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun NativeProfessionalMarketingActivity.startSheetPoll(
    dialog: Ref.ObjectRef<Dialog?>,
    selectedIds: MutableSet<String>,
    picker: Ref.ObjectRef<NativeMarketingAssetPickerView?>,
) {
    // The loop ends on coroutine cancellation or when the dialog is hidden; a null dialog counts
    // as closed.
    while (currentCoroutineContext().isActive && dialog.element?.isShowing == true) {
        if (!busy) {
            try {
                // The serialized JSON before and after the fetch is compared, so the picker is
                // rebuilt only when the assets array changed.
                val before = boot!!.optJSONArray("assets")?.toString()
                update(api.objectApi("/assets"))
                assetsLoaded = true
                if (before != boot!!.optJSONArray("assets")?.toString()) {
                    renderPicker(selectedIds, picker)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message("素材状态刷新失败：" + marketingErrorMessage(error))
                return
            }
            if (
                NativeMarketingJsonMapper.assets(boot!!, selectedIds).any {
                    it.status in setOf(
                        NativeMarketingAssetStatus.QUEUED,
                        NativeMarketingAssetStatus.ANALYZING,
                    )
                }
            ) {
                delay(3_500)
            } else {
                return
            }
        } else {
            // While busy, it checks again every 400 ms without fetching.
            delay(400)
        }
    }
}
