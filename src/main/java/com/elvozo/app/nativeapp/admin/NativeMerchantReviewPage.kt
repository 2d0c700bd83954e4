/*
 * Holds one page of merchant review items with total count and paging position.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal data class NativeMerchantReviewPage(val items: List<JSONObject>, val total: Long, val page: Int, val pageSize: Int)
