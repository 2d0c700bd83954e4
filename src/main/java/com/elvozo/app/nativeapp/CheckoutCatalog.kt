/*
 * Builds a revisioned list of purchasable items from JSON. Each entry under rows becomes a
 * CheckoutItem with per-duration prices, plus per-terminal expiry text looked up by featureKey in
 * the optional expiresAt object.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal data class CheckoutCatalog(
    val revision: Int,
    val rows: List<CheckoutItem>,
) {
    companion object {
        fun parse(root: JSONObject): CheckoutCatalog {
            val rowValues = root.getJSONArray("rows")
            val accessWindows = root.optJSONObject("expiresAt")
            val revision = root.getInt("revision")
            val items = (0 until rowValues.length()).map { index ->
                val row = rowValues.getJSONObject(index)
                val featureKey = row.getString("featureKey")
                val priceValues = row.getJSONObject("durationPrices")
                // Rows that are disabled, or lack the flag, get no prices. Enabled rows keep only
                // the keys of membershipTerms that have an object under their string form, so a
                // missing duration is skipped rather than failing.
                val prices = if (row.optBoolean("enabled")) {
                    membershipTerms.keys.mapNotNull { duration ->
                        priceValues.optJSONObject(duration.toString())?.let {
                            duration to it.getLong("amountCents")
                        }
                    }.toMap()
                } else {
                    emptyMap()
                }
                CheckoutItem(
                    key = featureKey,
                    name = row.getString("name"),
                    prices = prices,
                    expiry = accessWindows?.optJSONObject(featureKey)?.let { windows ->
                        listOf("android", "pc").mapNotNull { terminal ->
                            windows.optString(terminal).takeIf(String::isNotBlank)?.let { terminal to it }
                        }.toMap()
                    } ?: emptyMap(),
                )
            }
            return CheckoutCatalog(revision, items)
        }
    }
}
