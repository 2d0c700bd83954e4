/*
 * Saves AI service settings with a PATCH, first removing a blank apiKey.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.saveAiConfiguration(config: JSONObject) {
    // The removal changes the caller's config object itself, not a copy.
    if (str(config, "apiKey").isBlank()) {
        config.remove("apiKey")
    }
    api.call("/api/business/admin/service-configuration/ai", "PATCH", config)
}
