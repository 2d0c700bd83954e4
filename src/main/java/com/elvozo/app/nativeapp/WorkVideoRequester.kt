/*
 * Activity-scoped callback for a marketing result's video, answering with either a File or an
 * error message.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingResult
import java.io.File

internal typealias WorkVideoRequester = NativeProfessionalMarketingActivity.(
    NativeMarketingResult,
    (File) -> Unit,
    (String) -> Unit,
) -> Unit
