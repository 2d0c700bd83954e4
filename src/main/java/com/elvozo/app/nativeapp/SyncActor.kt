/*
 * Posts an actor payload, stores the returned actor list in boot, closes the dialog and
 * re-renders.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.syncActor(payload: JSONObject, shown: AlertDialog) {
    val result = api.objectApi("/actors", payload)
    boot!!.put("actors", result.getJSONArray("actors"))
    shown.dismiss()
    render()
    message("演员档案已同步")
}
