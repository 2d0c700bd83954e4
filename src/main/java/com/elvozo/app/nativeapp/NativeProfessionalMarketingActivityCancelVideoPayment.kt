/*
 * Activity extension that cancels a video job on the server, updates the dependent local state in
 * a fixed order and then redraws.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

// Cancels the video payment job, refreshes its order and delivery state, and drops the pending marker.
internal suspend fun NativeProfessionalMarketingActivity.cancelVideoPayment(id: String) {
  api.objectApi("/jobs/$id/cancel", JSONObject())
  refreshVideoOrder(id)
  syncDelivery()
  // The marker is cleared only when it names this job, so a pending payment for a different job is
  // kept.
  if (prefs.getString("pendingVideoPayment", null) == id) prefs.edit().remove("pendingVideoPayment").apply()
  render()
}
