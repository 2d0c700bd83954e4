package com.elvozo.app.nativeapp

import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Unwraps the file held in the Ref and passes it, with uri and kind, to prepareUploadImage.
 */
internal fun NativeProfessionalMarketingActivity.prepareUpload(uploadFile: Ref.ObjectRef<File>, uri: Uri, kind: String): File =
    prepareUploadImage(uploadFile.element, uri, kind)
