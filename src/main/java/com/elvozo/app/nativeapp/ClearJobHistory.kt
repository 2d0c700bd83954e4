/*
 * Asks the server to clear job history, stores the returned epoch locally and in boot, then
 * refreshes jobs and shows the task list.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.archiveJobHistory() {
    val response = api.objectApi("/jobs/clear-history", JSONObject())
    val acceptedEpoch = response.getLong("taskHistoryEpoch")
    epoch = acceptedEpoch
    boot!!.put("taskHistoryEpoch", acceptedEpoch)
    refreshJobs()
    selectedJob = null
    jobView = "tasks"
    render()
    message("历史任务已归档；作品和当前内容保留。")
}
