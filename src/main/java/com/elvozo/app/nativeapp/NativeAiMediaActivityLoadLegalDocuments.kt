/*
 * Fetches the current legal documents and returns the response JSON unchanged.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeAiMediaActivity.loadLegalDocuments(): JSONObject {
    return request("/api/business/ai-media/v1/legal-documents/current")
}
