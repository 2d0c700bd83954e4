/*
 * Fetches the video job rows and returns the response JSON unchanged.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.loadVideoJobRows(): JSONObject {
    return request("/api/business/ai-media/v1/video-jobs")
}
