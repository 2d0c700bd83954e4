/*
 * Loads the cached marketing bootstrap for the current user id and origin, returning null when the
 * cache yields none.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingBootstrapCache

import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.readCachedBootstrap(origin: String): JSONObject? = NativeMarketingBootstrapCache.read(this, api.identity.userId, origin)
