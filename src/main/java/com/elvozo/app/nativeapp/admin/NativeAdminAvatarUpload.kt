/*
 * PATCHes the file's image data to base/avatar; the local file is deleted only if the call
 * returns.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.uploadAvatar(base: String, file: AdminFile){
    api.call("$base/avatar","PATCH",JSONObject().put("imageData",file.imageData()));file.file.delete()
}
