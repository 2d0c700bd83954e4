/*
 * Fetches the business AI asset list and returns the response JSON unchanged.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.loadAssetRows(): JSONObject {
    return request("/api/business/ai/assets")
}
