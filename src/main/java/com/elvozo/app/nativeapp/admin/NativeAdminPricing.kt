/*
 * Turns a flat admin form object into the pricing request body: required scalar fields are copied,
 * the name is added only if non-blank, and per-term prices are nested under day-count keys.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

object NativeAdminPricing {
    /**
     * Insertion order is kept, so terms iterate 30 to 730; each key also names form fields such as
     * points_30 and coins_30.
     */
    val terms = linkedMapOf(
        30 to "1个月",
        90 to "3个月",
        180 to "6个月",
        365 to "1年",
        730 to "2年"
    )

    /**
     * getLong and getBoolean throw JSONException when a required field is absent or not
     * convertible.
     */
    fun payload(form: JSONObject): JSONObject {
        val payload = JSONObject()
            .put("pricePoints", form.getLong("pricePoints"))
            .put("priceCoins", form.getLong("priceCoins"))
            .put("freeDaily", form.getLong("freeDaily"))
            .put("enabled", form.getBoolean("enabled"))
        (form.optString("name").trim().takeIf { it.isNotEmpty() })?.let { payload.put("name", it) }
        val prices = JSONObject()
        // Only terms with at least one price set are sent; a missing one of the pair becomes 0
        terms.keys.forEach { days ->
            val pts = form.opt("points_$days")
            val cns = form.opt("coins_$days")
            // An explicit JSONObject.NULL counts as unset, like an absent key; for example,
            // points_90=5 with no coins_90 yields "90": {points: 5, coins: 0}.
            if ((pts != null && pts != JSONObject.NULL) || (cns != null && cns != JSONObject.NULL)) {
                prices.put(days.toString(), JSONObject()
                    .put("points", if (pts == null || pts == JSONObject.NULL) 0 else pts)
                    .put("coins", if (cns == null || cns == JSONObject.NULL) 0 else cns))
            }
        }
        // durationPrices is always sent, as an empty object when no term has a price.
        return payload.put("durationPrices", prices)
    }
}
