/*
 * Deletes an asset on the server. If the asset is selected, it is first removed from the draft's
 * material selection and that draft is saved.
 */
package com.elvozo.app.nativeapp

import android.app.Dialog
import com.elvozo.app.nativeapp.marketing.NativeMarketingAsset
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun deleteAsset(
    asset: NativeMarketingAsset,
    activity: NativeProfessionalMarketingActivity,
    dialog: Ref.ObjectRef<Dialog?>,
    onDeleted: (String) -> Unit
) {
    val id = asset.id
    val selectedMaterialIds =
        NativeProfessionalMarketingData.rowsOfStrings(
            activity.draft.optJSONArray("materialIds")
        )
    if (id in selectedMaterialIds) {
        NativeProfessionalMarketingData.updateMaterialSelection(
            activity.draft,
            id,
            false
        )
        val nextSourceKinds =
            NativeProfessionalMarketingData.rowsOfStrings(
                activity.draft.optJSONArray("sourceKinds")
            ).toMutableList()
        // If this was the last selected material, the materials source kind is dropped, and the
        // list is deduplicated before it is written back.
        if (activity.draft.optJSONArray("materialIds")?.length() == 0) {
            nextSourceKinds.removeAll { it == "materials" }
        }
        activity.draft.put(
            "sourceKinds",
            JSONArray(nextSourceKinds.distinct())
        )
        activity.invalidatePlanForMaterialSelection()
        activity.dirty = true
        activity.save()
    }
    // The request carries the current revision. If it throws, the dialog, onDeleted and message
    // steps are skipped, but the draft change above has already been saved.
    val response = activity.api.objectApi(
        "/assets/${NativeProfessionalMarketingData.id(id)}/delete",
        JSONObject()
            .put("revision", activity.revision)
    )
    activity.update(response)
    dialog.element?.dismiss()
    onDeleted(id)
    activity.message("素材已删除")
}
