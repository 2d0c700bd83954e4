/*
 * Bundles help-entry settings: a label, three boolean create/list/review flags, audience strings,
 * and categories, stores and limits kept as raw JSON objects.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeHelpCapabilities(
    val entryLabel: String,
    val canCreate: Boolean,
    val canList: Boolean,
    val canReview: Boolean,
    val audiences: List<String>,
    val categories: List<JSONObject>,
    val stores: List<JSONObject>,
    val limits: JSONObject,
)
