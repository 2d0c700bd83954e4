/*
 * Hands the record's selectionLabel to copyNumberText; optString tolerates a missing key.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

private fun NativeRecommendationCommunity.copySportsSelection(record: JSONObject) =
    copyNumberText(record.optString("selectionLabel"))
