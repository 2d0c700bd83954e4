/*
 * Posts a missing-shots request for the project's id and version, then reloads the workspace, sets
 * a status message and schedules a poll.
 */
package com.elvozo.app.nativeapp

private class ConfirmMissingShotsAction(
    private val binding: org.json.JSONObject,
    private val quote: org.json.JSONObject,
    private val activity: NativeMarketingCreationActivity,
    private val project: org.json.JSONObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A string round trip copies binding, so adding confirmedMaxCost leaves the caller's
        // object untouched.
        val body = org.json.JSONObject(binding.toString()).put("confirmedMaxCost", quote.opt("estimatedCost"))
        val path = "/api/business/marketing-creation/v1/projects/${project.getString("id")}/versions/${project.getLong("version")}/missing-shots"
        activity.request(path, "POST", body)
        activity.loadWorkspaceSilently()
        activity.status.text = "补镜头任务已提交，结果未知时不会重复提交"
        activity.schedulePoll()
    }
}
