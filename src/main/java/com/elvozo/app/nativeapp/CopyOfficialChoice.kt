/*
 * Feeds officialActionsCheckedChoice's result for the record and choice into copyNumberText.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

private fun NativeRecommendationCommunity.copyOfficialChoice(record: JSONObject, choice: String) =
    copyNumberText(officialActionsCheckedChoice(record, choice))
