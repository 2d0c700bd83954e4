/*
 * Feeds officialActionsCheckedChoice's result for the record and choice into copyNumberText.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

private fun NativeRecommendationCommunity.copyOfficialChoice(record: JSONObject, choice: String) =
    copyNumberText(officialActionsCheckedChoice(record, choice))

// The official plan's choice, once the record is checked to be open for copying.
internal fun NativeRecommendationCommunity.officialActionsCheckedChoice(record: JSONObject, choice: String): String {
    checkRecommendationAccess(record)
    return choice
}
