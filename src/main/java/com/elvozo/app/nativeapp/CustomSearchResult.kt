/*
 * Passes the search payload unchanged to the activity's historical engine and returns its JSON
 * result.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

fun customSearchResult(activity: NativeCalculatorActivity, payload: JSONObject): JSONObject =
    activity.nativeHistoricalEngine.search(payload)
