/*
 * Reloads jobs, clears any history error, redraws, then shows a confirmation message.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.refreshWorkbench() {
    refreshJobs()
    historyError = ""
    render()
    message("任务与作品已更新")
}
