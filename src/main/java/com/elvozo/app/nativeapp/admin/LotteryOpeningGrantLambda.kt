/*
 * Builds and posts a permission-ledger grant. Each offer field whose form value parses as an
 * integer becomes an item of permission key and duration days, and a remark is required. The
 * request carries the captured requestId, an edition-based price source and the quote's revision
 * unchanged.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONArray
import org.json.JSONObject

// 开通确认；报价、requestId、priceRevision原样透传。
internal class LotteryOpeningGrantLambda(
  private val offers: List<AdminField>,
  private val activity: NativeAdminActivity,
  private val user: JSONObject,
  private val requestId: String,
  private val edition: String,
  private val quote: JSONObject,
) : suspend (JSONObject) -> Unit {
  override suspend fun invoke(body: JSONObject) {
    // Unselected or non-numeric offer values drop out; for example, a value of "30" becomes
    // durationDays 30.
    val items = offers.mapNotNull { field ->
      body.str(field.key).toIntOrNull()?.let {
        JSONObject().put("permissionKey", field.key).put("durationDays", it)
      }
    }
    if (items.isEmpty()) throw IllegalArgumentException("请至少选择一个开通项目")
    if (body.str("remark").isBlank()) throw IllegalArgumentException("请填写开通备注")
    activity.api.call("/api/business/admin/permission-ledger/grants", "POST", JSONObject()
      .put("userId", user.getLong("id")).put("items", JSONArray(items))
      .put("actualAmount", body.get("actualAmount")).put("remark", body.str("remark"))
      .put("giftDescription", body.str("giftDescription"))
      .put("confirmed", body.optBoolean("confirmed"))
      .put("requestId", requestId).put("priceSource", "v7-$edition")
      .put("priceRevision", quote.getInt("revision")))
  }
}
