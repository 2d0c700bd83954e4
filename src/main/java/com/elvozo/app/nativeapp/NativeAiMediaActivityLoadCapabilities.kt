/*
 * Fetches the AI media capabilities and returns the response JSON unchanged.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.loadCapabilities(): JSONObject {
    return request("/api/business/ai-media/v1/capabilities")
}
