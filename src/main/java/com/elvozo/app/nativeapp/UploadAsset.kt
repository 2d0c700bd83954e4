/*
 * Saves pending edits when dirty, dismisses any open dialog, then starts a video upload.
 */
package com.elvozo.app.nativeapp

import android.app.Dialog
import kotlin.jvm.internal.Ref

internal suspend fun NativeProfessionalMarketingActivity.uploadAsset(dialog: Ref.ObjectRef<Dialog?>) {
    if (dirty) save()
    dialog.element?.dismiss()
    chooseUpload("video")
}
