/*
 * Holds the power-of-two sample size and the final pixel size for one bitmap decode.
 */
package com.elvozo.app.nativeapp

data class NativeMarketingBitmapDecodePlan(
    val inSampleSize: Int,
    val targetWidth: Int,
    val targetHeight: Int
)
