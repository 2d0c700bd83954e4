/*
 * Fetches the asset rights rows and returns the response JSON unchanged.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

private suspend fun NativeAiMediaActivity.loadRightRows(): JSONObject {
    return request("/api/business/ai-media/v1/asset-rights")
}
