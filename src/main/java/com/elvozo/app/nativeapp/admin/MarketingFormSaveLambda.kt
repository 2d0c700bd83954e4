/*
 * Posts a new marketing grant to base once requestId and time-zone suffixes are added.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

// 创建营销授权；补充requestId，并为起止时间加上+08:00时区。
internal class MarketingFormSaveLambda(
  private val requestId: String,
  private val activity: NativeAdminActivity,
  private val base: String,
) : suspend (JSONObject) -> Unit {
  override suspend fun invoke(body: JSONObject) {
    // Mutates the given body in place; the offset is appended as plain text without checking the
    // value's format.
    body.put("requestId", requestId).put("startsAt", body.str("startsAt") + "+08:00")
      .put("expiresAt", body.str("expiresAt") + "+08:00")
    activity.api.call(base, "POST", body)
  }
}
