/*
 * Returns the given item object itself, with no copy or change.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private fun douyinItem(item: JSONObject): JSONObject = item
