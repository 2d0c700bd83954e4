/*
 * Hands a picked URI and its kind to copyDocument, which produces the local file.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import java.io.File

private suspend fun NativeProfessionalMarketingActivity.copyUploadedFile(uri: Uri, kind: String): File =
    copyDocument(uri, kind)
