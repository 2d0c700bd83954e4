/*
 * Holds one parsed help request with its raw row; can reads that row's permission flags as strict
 * booleans.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeHelpRequest(
    val id: Long,
    val version: Long,
    val title: String,
    val status: String,
    val text: String,
    val audience: String,
    val category: String,
    val raw: JSONObject,
) {
    fun can(key: String) = raw.optJSONObject("capabilities")?.opt(key) == true
}
