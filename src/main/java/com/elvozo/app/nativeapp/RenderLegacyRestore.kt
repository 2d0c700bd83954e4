/*
 * Reloads bootstrap data, restores a job's copy and settings for editing, opens the create tab and
 * tells the user.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.renderLegacyRestore(
    job: JSONObject,
    copy: String,
) {
    val payload = api.objectApi("/bootstrap") as JSONObject
    acceptBootstrap(payload)
    restoreCopyJobForEditing(job, copy)
    tab = "开始创作"
    render()
    message("已恢复文案和设置；可修改后生成。")
}
