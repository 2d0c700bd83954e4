/*
 * Fetches the asset rights rows and returns the response JSON unchanged.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.loadRightRows(): JSONObject {
    return request("/api/business/ai-media/v1/asset-rights")
}
