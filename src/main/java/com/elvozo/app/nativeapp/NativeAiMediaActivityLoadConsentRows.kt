/*
 * Fetches the consent records and returns the response JSON to the caller unchanged.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.loadConsentRows(): JSONObject {
    return request("/api/business/ai-media/v1/consents")
}
