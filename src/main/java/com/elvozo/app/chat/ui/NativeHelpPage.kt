/*
 * Bundles a list of JSON objects with a more flag and an optional, nullable cursor string.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal data class NativeHelpPage(
    val items: List<JSONObject>,
    val hasMore: Boolean,
    val nextCursor: String?,
)
