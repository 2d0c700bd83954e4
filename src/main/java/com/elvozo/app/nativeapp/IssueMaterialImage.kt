package com.elvozo.app.nativeapp

import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Reads the file currently in the Ref and returns materialImageIssue's result for it.
 */
internal suspend fun NativeProfessionalMarketingActivity.issueMaterialImage(uploadFile: Ref.ObjectRef<File>): String? =
    materialImageIssue(uploadFile.element)
