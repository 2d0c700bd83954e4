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

/*
 * Maps a delivery record to the card kind the view shows, decides when a finished delivery may be
 * cleared automatically, and turns payment JSON into a short refund label.
 */
/**
 * The order matters for DELIVERED. An undone delivery is hidden first, then one that is
 * acknowledged and can no longer be undone. Otherwise cleared gives DELIVERED_CLEARED and anything
 * else gives DELIVERED_KEPT. For example, acknowledged with canUndo true and cleared true still
 * shows DELIVERED_CLEARED. Unknown states give NONE.
 */
internal fun deliveryCard(delivery: NativeMarketingDelivery?, dirty: Boolean) = when {
    delivery == null -> NativeMarketingDeliveryCard.NONE
    delivery.state == "RUNNING" -> NativeMarketingDeliveryCard.RUNNING
    delivery.state == "PAYMENT" -> NativeMarketingDeliveryCard.PAYMENT
    delivery.state == "ATTENTION" -> NativeMarketingDeliveryCard.ATTENTION
    delivery.state == "DELIVERED" && delivery.undone -> NativeMarketingDeliveryCard.NONE
    delivery.state == "DELIVERED" && delivery.acknowledged && !delivery.canUndo -> NativeMarketingDeliveryCard.NONE
    delivery.state == "DELIVERED" && delivery.cleared -> NativeMarketingDeliveryCard.DELIVERED_CLEARED
    delivery.state == "DELIVERED" -> NativeMarketingDeliveryCard.DELIVERED_KEPT
    else -> NativeMarketingDeliveryCard.NONE
}

/**
 * Requires a delivered record that matches the draft, has not been cleared, acknowledged or
 * undone, and an edit that is not dirty. A null delivery returns false.
 */
internal fun shouldAutoClearDelivery(delivery: NativeMarketingDelivery?, dirty: Boolean) =
    delivery != null && delivery.state == "DELIVERED" && delivery.matchesDraft &&
        !delivery.cleared && !delivery.acknowledged && !delivery.undone && !dirty

/**
 * refundStatus takes priority, and a blank one falls back to status. The value is uppercased, so
 * "paid" matches "PAID". Null payment or an unrecognised code yields an empty label.
 */
internal fun marketingRefundLabel(payment: JSONObject?) = when {
    payment == null -> ""
    else -> when ((payment.optString("refundStatus").ifBlank { payment.optString("status") }).uppercase()) {
        "PAID" -> "已付款"
        "REFUND_SUCCESS", "REFUNDED" -> "已退款"
        "REFUND_PENDING" -> "退款中"
        "REFUND_ABNORMAL" -> "退款待核对"
        "EXEMPT" -> "免付"
        "AWAITING_PAYMENT" -> "未付款"
        else -> ""
    }
}
