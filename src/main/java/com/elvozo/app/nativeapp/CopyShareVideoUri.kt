/*
 * Copies a video file through ShareFileProvider under the given share name and returns the
 * resulting Uri.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

import java.io.File

internal suspend fun NativeProfessionalMarketingActivity.copyShareVideoUri(
    file: File,
    shareName: String,
): Uri = ShareFileProvider.copyShareFile(this, file, shareName)
