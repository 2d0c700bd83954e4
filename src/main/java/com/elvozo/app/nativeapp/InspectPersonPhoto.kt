/*
 * Passes a photo URI to inspectPersonPhoto and returns its PersonPhotoInspection.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

private suspend fun NativeProfessionalMarketingActivity.inspectPhoto(uri: Uri): NativeProfessionalMarketingActivity.PersonPhotoInspection = inspectPersonPhoto(uri)
