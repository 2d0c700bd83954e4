/*
 * Stores the response status, then resets page to zero and filter to empty.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private suspend fun NativeAdminActivity.applyDouyinStatus(response: JSONObject) {
    groupStatus = str(response, "status")
    page = 0
    filter = ""
}
