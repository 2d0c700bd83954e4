/*
 * Uploads one template file with a generated cover, then deletes the local file and the cover.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.uploadTemplateJob(file: AdminFile, derivedName: String, nextSort: Int, obj: JSONObject) {
    val cover = templateCover(file.file, derivedName)
    // This changes obj in place, so the caller's object also gains the name and sortOrder fields.
    obj.put("name", derivedName).put("sortOrder", nextSort)
    // The generated cover is removed on every path, including failures.
    try { api.uploadTemplate(file, cover, obj, progressCallback()) } catch (failure: Throwable) { cover.delete(); throw failure }
    try { file.file.delete() } catch (failure: Throwable) { cover.delete(); throw failure }
    cover.delete()
}
