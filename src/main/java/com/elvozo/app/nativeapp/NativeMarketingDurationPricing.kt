/*
 * Groups a price estimate's base, surcharge and total with a logo-removal flag.
 */
package com.elvozo.app.nativeapp

internal data class NativeMarketingDurationPricing(
    val baseEstimate: Double,
    val surcharge: Double,
    val totalEstimate: Double,
    val removeLogo: Boolean
)
