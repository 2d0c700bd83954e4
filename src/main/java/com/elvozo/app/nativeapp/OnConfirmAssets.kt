/*
 * Saves the current assets, returns to returnScreen, then tells the user.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeProfessionalMarketingActivity.confirmAssets() {
        save()
        openScreen(returnScreen)
        message("本次素材及顺序已保存")
    }
