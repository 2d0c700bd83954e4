/*
 * Refreshes the jobs, clears the history error, redraws the screen and confirms the update to the
 * user.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeProfessionalMarketingActivity.renderNativeTaskList() {
    refreshJobs()
    // Reached only after refreshJobs returns, so if it throws, the old error and screen stay.
    historyError = ""
    render()
    message("任务与作品已更新")
}
