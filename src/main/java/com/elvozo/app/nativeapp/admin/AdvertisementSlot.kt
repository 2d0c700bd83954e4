/*
 * Returns the given advertisement slot object itself, unchanged and not copied.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private fun advertisementSlot(item: JSONObject): JSONObject = item
