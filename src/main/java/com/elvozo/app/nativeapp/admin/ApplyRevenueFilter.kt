/*
 * Builds the activity's filter by joining body's keys as key=value pairs with "&", passing each
 * key and value through query(), and resets page to 0.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun applyRevenueFilter(activity: NativeAdminActivity, body: JSONObject) { activity.filter = body.keys().asSequence().joinToString("&") { "${it.query()}=${body.str(it).query()}" }; activity.page = 0 }
