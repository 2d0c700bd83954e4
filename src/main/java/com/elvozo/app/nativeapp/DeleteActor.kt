/*
 * Deletes an actor, sending the catalog revision as the expected one, then replaces the cached
 * actor list with the server's list and re-renders.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.deleteActor(actor: JSONObject, catalog: JSONObject) {
    val result = api.objectApi(
        "/actors/${NativeProfessionalMarketingData.id(actor.getString("id"))}/delete",
        JSONObject().put("expectedRevision", catalog.getLong("revision")),
    )
    boot!!.put("actors", result.getJSONArray("actors"))
    render()
    message("演员档案已删除")
}
