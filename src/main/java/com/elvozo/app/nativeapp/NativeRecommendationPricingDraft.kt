/*
 * Validates pricing form input for one lottery and builds its JSON payload. The five-argument
 * overload supplies a fixed display name. Name and play are trimmed before the length checks, and
 * the trimmed values are stored.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal object NativeRecommendationPricingDraft {
  fun payload(lottery: String, play: String, price: String, hour: String, enabled: Boolean): JSONObject =
    payload(lottery, "AI数字彩参考", play, price, hour, enabled)

  fun payload(
    lottery: String,
    displayName: String,
    play: String,
    price: String,
    hour: String,
    enabled: Boolean
  ): JSONObject {
    require(lottery in setOf("fc3d", "pl3", "pl5", "kl8", "ssq", "dlt", "jc")) { "彩种、名称或玩法无效" }
    require(displayName.trim().length in 1..120 && play.trim().length <= 80) { "彩种、名称或玩法无效" }
    val coins = price.trim().toIntOrNull()
    val releaseHour = hour.trim().toIntOrNull()
    // Price and hour must parse as whole integers after trimming, so "12.5" or "24" fail. A failed
    // check throws IllegalArgumentException carrying this message.
    require(coins != null && coins in 0..100000 && releaseHour != null && releaseHour in 0..23) {
      "价格须为0至100000整数，公开小时须为0至23整数"
    }
    return JSONObject()
      .put("lottery", lottery)
      .put("displayName", displayName.trim())
      .put("playKey", play.trim())
      .put("priceCoins", coins)
      .put("releaseHour", releaseHour)
      .put("enabled", enabled)
  }
}
