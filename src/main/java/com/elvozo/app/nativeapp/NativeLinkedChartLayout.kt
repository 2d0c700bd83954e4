/*
 * Splits a total height into three panel heights by fixed fractions.
 */
package com.elvozo.app.nativeapp

import kotlin.math.roundToInt

object NativeLinkedChartLayout {
    const val KLINE_RATIO = 0.60f
    const val OMISSION_RATIO = 0.25f

    data class PanelHeights(
        val kline: Int,
        val omission: Int,
        val multi: Int,
    )

    fun panelHeights(total: Int): PanelHeights {
        val kline = (total * KLINE_RATIO).roundToInt()
        val omission = (total * OMISSION_RATIO).roundToInt()
        /**
         * The remainder absorbs rounding, so the parts sum to total: 101 gives 61, 25, 15.
         */
        return PanelHeights(kline, omission, total - kline - omission)
    }
}
