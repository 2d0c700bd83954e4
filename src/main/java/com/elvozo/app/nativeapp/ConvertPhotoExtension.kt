/*
 * Gets a photo's extension by delegating the URI to serverConvertedPhotoExtension.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

private suspend fun NativeProfessionalMarketingActivity.convertPhotoExtension(uri: Uri): String = serverConvertedPhotoExtension(uri)
