/*
 * Turns screen width in dp and font scale into layout choices: column counts, capped content
 * width, side padding, header height and badge visibility. Every function is pure.
 */
package com.elvozo.app.nativeapp

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal object NativeStoreLayoutPolicy {
    const val TABLET_BREAKPOINT_DP = 600
    const val MAX_CONTENT_WIDTH_DP = 960

    fun entryColumns(screenWidthDp: Int): Int {
        return if (screenWidthDp >= TABLET_BREAKPOINT_DP) 2 else 1
    }

    fun contentWidthDp(screenWidthDp: Int): Int {
        return screenWidthDp.coerceAtMost(MAX_CONTENT_WIDTH_DP)
    }

    fun contentHorizontalPaddingDp(screenWidthDp: Int): Int {
        return when {
            screenWidthDp <= 320 -> 12
            screenWidthDp >= TABLET_BREAKPOINT_DP -> 24
            else -> 16
        }
    }

    /**
     * Counts cells of at least 96 dp, which grow with font scale and never shrink below 96,
     * separated by 8 dp gaps; adding one gap lets n cells and n-1 gaps fit. At 400 dp and scale 1
     * this is 400-32+8=376, and 376/104=3 columns. At 1200 dp the 960 cap gives 920/104=8, which
     * is clamped to 4.
     */
    fun featureCardColumns(screenWidthDp: Int, fontScale: Float): Int {
        val gapPx = 8
        val availableDp = contentWidthDp(screenWidthDp) - contentHorizontalPaddingDp(screenWidthDp) * 2 + gapPx
        val minCellDp = (96 * fontScale.coerceAtLeast(1f)).toInt()
        return (availableDp / (minCellDp + gapPx)).coerceIn(1, 4)
    }

    /**
     * Uses the same formula with an 80 dp minimum cell.
     */
    fun marketingToolColumns(screenWidthDp: Int, fontScale: Float): Int {
        val gapPx = 8
        val availableDp = contentWidthDp(screenWidthDp) - contentHorizontalPaddingDp(screenWidthDp) * 2 + gapPx
        val minCellDp = (80 * fontScale.coerceAtLeast(1f)).toInt()
        return (availableDp / (minCellDp + gapPx)).coerceIn(1, 4)
    }

    fun showAuthorizationBadge(screenWidthDp: Int, fontScale: Float): Boolean {
        return screenWidthDp > 320 && fontScale <= 1.3f
    }

    fun twoLineHeaderHeightDp(fontScale: Float): Int {
        return if (fontScale > 1.3f) 72 else 56
    }

    fun needsFullPageLoading(
        renderedTab: String?,
        activeTab: String,
        hasBody: Boolean,
    ): Boolean {
        return !hasBody || renderedTab != activeTab
    }
}
