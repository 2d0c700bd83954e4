/*
 * Fetches the contact directory and returns the row whose id equals targetId, else throws.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.findContact(): JSONObject =
    api.rows("/api/business/admin/users/contact-directory", "contacts").firstOrNull { it.optLong("id") == targetId }
        ?: error("没有该用户的联系方式")
