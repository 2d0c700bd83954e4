/*
 * Replaces boot's realProfiles with freshly fetched profiles, or an empty array, then opens 人物声音.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray

private suspend fun NativeProfessionalMarketingActivity.recertRealProfiles() {
    boot!!.put("realProfiles", api.objectApi("/profiles").optJSONArray("profiles") ?: JSONArray())
    openScreen("人物声音")
}
