/*
 * Turns a delivery status JSON object into an immutable snapshot. A null object or absent keys get
 * idle, empty, zero and false defaults.
 */
package com.elvozo.app.nativeapp.marketing

import org.json.JSONObject

internal data class NativeMarketingDelivery(
  val state: String,
  val jobId: String,
  val title: String,
  val progress: Int,
  val durationSeconds: Double,
  val matchesDraft: Boolean,
  val cleared: Boolean,
  val acknowledged: Boolean,
  val undone: Boolean,
  val runningCount: Int,
  val canUndo: Boolean,
  val error: String
) {
  companion object {
    fun from(json: JSONObject?): NativeMarketingDelivery {
      // A null payload gives the same values as an empty object: state IDLE, blank strings, zeros
      // and false flags.
      if (json == null) return NativeMarketingDelivery("IDLE", "", "", 0, 0.0, false, false, false, false, 0, false, "")
      // Each optX read falls back instead of throwing, so a partial payload still parses; only
      // state has an explicit non-empty default.
      return NativeMarketingDelivery(
        state = json.optString("state", "IDLE"),
        jobId = json.optString("jobId"),
        title = json.optString("title"),
        progress = json.optInt("progress"),
        durationSeconds = json.optDouble("durationSeconds", 0.0),
        matchesDraft = json.optBoolean("matchesDraft"),
        cleared = json.optBoolean("cleared"),
        acknowledged = json.optBoolean("acknowledged"),
        undone = json.optBoolean("undone"),
        runningCount = json.optInt("runningCount"),
        canUndo = json.optBoolean("canUndo"),
        error = json.optString("error")
      )
    }
  }
}
