package com.elvozo.app.nativeapp

import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.AppTheme

/** The professional marketing studio's colours: the app theme's current palette. */
object NativeProfessionalMarketingStyle {
    val colors: AppPalette get() = AppTheme.current
}
