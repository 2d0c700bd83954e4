/*
 * Enrolls a real profile from one uploaded image, refreshes profiles, then launches the returned
 * enrollment session; a failed refresh throws before the launch.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.enrollRealProfile(resource: NativeMarketingProfileResource) {
    val body=JSONObject().put("name",resource.name).put("assets",JSONArray().put(JSONObject()
        .put("uploadId",resource.uploadId.ifBlank{resource.id}).put("role","face_closeup").put("assetType","Image")))
        .put("returnAddress",api.enrollmentReturnUrl())
    val session=api.objectApi("/profiles/real/enrollments",body) as JSONObject
    acceptProfileRefresh()
    rememberAndLaunchRealProfile(session,"")
}
