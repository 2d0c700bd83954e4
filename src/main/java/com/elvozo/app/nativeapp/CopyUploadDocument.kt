package com.elvozo.app.nativeapp

import android.net.Uri
import java.io.File

/**
 * Forwards uri and kind to the activity's copyDocument and returns its File.
 */
internal fun NativeProfessionalMarketingActivity.copyUploadDocument(uri: Uri, kind: String): File =
    copyDocument(uri, kind)
