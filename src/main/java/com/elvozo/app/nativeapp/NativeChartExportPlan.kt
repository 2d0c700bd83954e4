/*
 * Decides whether a chart's pixel size fits one bitmap, and splits its height into full-width row
 * bands sized by a pixel limit.
 */
package com.elvozo.app.nativeapp

object NativeChartExportPlan {
    const val SINGLE_BITMAP_MAX_PIXELS = 12_000_000L
    const val DEFAULT_MAX_SLICE_PIXELS = 4_000_000L

    fun fitsSingleBitmap(width: Int, height: Int, maxPixels: Long = SINGLE_BITMAP_MAX_PIXELS): Boolean =
        width > 0 && height > 0 && width.toLong() * height <= maxPixels

    fun slices(width: Int, height: Int, maxPixels: Long = DEFAULT_MAX_SLICE_PIXELS): List<NativeChartExportSlice> {
        if (width <= 0 || height <= 0 || maxPixels <= 0L) return emptyList()
        // At least one row even when width exceeds maxPixels; e.g. width 5,000 with 4,000,000
        // gives 800 rows per slice.
        val rows = (maxPixels / width).toInt().coerceAtLeast(1)
        val result = mutableListOf<NativeChartExportSlice>()
        var top = 0
        while (top < height) {
            val sliceHeight = minOf(rows, height - top)
            result.add(NativeChartExportSlice(top = top, height = sliceHeight))
            top += sliceHeight
        }
        return result
    }
}
