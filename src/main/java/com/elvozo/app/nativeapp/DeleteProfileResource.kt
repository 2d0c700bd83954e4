/*
 * Deletes a profile on the server, applies the returned state and hides its related ids locally,
 * even after a refresh brings them back.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource
import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.deleteProfileResource(resource: NativeMarketingProfileResource) {
    // Pending edits are saved before the delete request is sent.
    if (dirty) save()
    val result = api.objectApi(
        "/profiles/${NativeProfessionalMarketingData.id(resource.id)}",
        JSONObject().put("revision", revision).put("sync", true),
        "DELETE",
    )
    update(result)
    // Blank ids are dropped, so only real identifiers join the hidden set.
    deletedProfileIds.addAll(
        listOf(resource.id, resource.uploadId, resource.enrollmentId).filter { it.isNotBlank() },
    )
    filterDeletedProfiles()
    render()
    acceptProfileRefresh()
    // The refresh may bring the deleted entries back, so hide them again.
    filterDeletedProfiles()
    render()
}
