/*
 * Sends the new name with the current revision, applies the returned state, then closes the
 * dialog, runs the callback and confirms.
 */
package com.elvozo.app.nativeapp

import android.app.Dialog
import com.elvozo.app.nativeapp.marketing.NativeMarketingAsset
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun NativeProfessionalMarketingActivity.submitRenameAsset(asset: NativeMarketingAsset, name: String, dialog: Ref.ObjectRef<Dialog?>, onRenamed: () -> Unit) {
    update(api.objectApi("/assets/${NativeProfessionalMarketingData.id(asset.id)}/rename", JSONObject().put("name", name).put("revision", revision)))
    // The dialog sits in a Ref so it can be closed after the suspend call. If the request throws,
    // none of these steps run.
    dialog.element?.dismiss()
    onRenamed()
    message("名称已更新")
}
