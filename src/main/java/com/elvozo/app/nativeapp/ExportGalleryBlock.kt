/*
 * Coroutine block that saves the gallery for one platform into the destination file, tagged with
 * the project's version.
 */
package com.elvozo.app.nativeapp

import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ExportGalleryBlock(
    private val activity: NativeMarketingCreationActivity,
    private val destination: File,
    private val platform: String,
    private val project: JSONObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // getLong throws JSONException when version is missing or not numeric, so saveGallery
        // never runs then.
        activity.saveGallery(destination, platform, project.getLong("version"))
    }
}
