/*
 * Computes how to decode an image so that it fits inside a bounding box without being enlarged.
 */
package com.elvozo.app.nativeapp

import kotlin.math.roundToInt

object NativeMarketingBitmapDecodePolicy {
    fun plan(
        sourceWidth: Int,
        sourceHeight: Int,
        maximumWidth: Int,
        maximumHeight: Int
    ): NativeMarketingBitmapDecodePlan {
        require(sourceWidth > 0 && sourceHeight > 0 && maximumWidth > 0 && maximumHeight > 0)
        // Capping the scale at 1 means images smaller than the box keep their own size.
        val contain = minOf(
            1f,
            maximumWidth.toFloat() / sourceWidth,
            maximumHeight.toFloat() / sourceHeight
        )
        // Rounding can reach zero for extreme aspect ratios, so each side is kept at a minimum of
        // 1.
        val targetWidth = (sourceWidth * contain).roundToInt().coerceAtLeast(1)
        val targetHeight = (sourceHeight * contain).roundToInt().coerceAtLeast(1)
        var sampleSize = 1
        // Example: 4000x3000 into 1080x1080 gives a target of 1080x810; halving once gives
        // 2000x1500, which still covers the target, and halving again gives 1000, which does not,
        // so the sample size is 2.
        while (sourceWidth / (sampleSize * 2) >= targetWidth &&
            sourceHeight / (sampleSize * 2) >= targetHeight
        ) {
            sampleSize *= 2
        }
        return NativeMarketingBitmapDecodePlan(sampleSize, targetWidth, targetHeight)
    }
}
