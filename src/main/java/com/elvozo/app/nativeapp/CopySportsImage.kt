/*
 * Builds a "home VS away" title, uses matchTime as meta and selectionLabel as the copied numbers.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

private suspend fun NativeRecommendationCommunity.copySportsImage(record: JSONObject) =
    copyNumbersImage(
        "${record.optString("home")} VS ${record.optString("away")}",
        record.optString("matchTime"),
        record.optString("selectionLabel")
    )
