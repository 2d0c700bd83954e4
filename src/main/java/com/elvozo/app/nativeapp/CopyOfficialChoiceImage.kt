/*
 * Passes title, meta and the record's officialActionsCheckedChoice result on to copyNumbersImage.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

private suspend fun NativeRecommendationCommunity.copyOfficialChoiceImage(title: String, meta: String, record: JSONObject, choice: String) =
    copyNumbersImage(title, meta, officialActionsCheckedChoice(record, choice))
