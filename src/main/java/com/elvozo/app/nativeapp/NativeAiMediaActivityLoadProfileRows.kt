/*
 * Fetches the voice and persona profile rows as raw response JSON.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.loadProfileRows(): JSONObject {
    return request("/api/business/ai-media/v1/profiles")
}
