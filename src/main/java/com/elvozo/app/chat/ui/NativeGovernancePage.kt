/*
 * Holds one page of JSON items, with hasMore and nextBeforeId telling whether and where the list
 * continues.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

data class NativeGovernancePage(val items: List<JSONObject>, val nextBeforeId: Long?, val hasMore: Boolean)
