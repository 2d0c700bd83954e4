/*
 * Passes the payload unchanged to the activity's historical engine and returns its result.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

fun omissionSearchResult(activity: NativeCalculatorActivity, payload: JSONObject): JSONObject =
    activity.nativeHistoricalEngine.search(payload)
