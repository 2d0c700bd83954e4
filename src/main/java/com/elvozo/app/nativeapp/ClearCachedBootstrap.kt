/*
 * Removes the cached marketing bootstrap for this origin, passing the signed-in user's id.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingBootstrapCache

internal suspend fun NativeProfessionalMarketingActivity.clearCachedBootstrap(origin: String) = NativeMarketingBootstrapCache.clear(this, api.identity.userId, origin)
