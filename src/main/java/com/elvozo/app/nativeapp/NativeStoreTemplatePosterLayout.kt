/*
 * Computes how many body lines fit on the poster.
 */
package com.elvozo.app.nativeapp

import kotlin.math.floor

object NativeStoreTemplatePosterLayout {
    // Number of body lines that fit between startY and contentBottom, limited to 1..cap.
    fun bodyMaxLines(
        startY: Float,
        contentBottom: Float,
        lineHeight: Float,
        cap: Int,
    ): Int {
        require(lineHeight > 0f && cap > 0)
        // The added 1 counts the line starting at startY. For example, startY 100, bottom 190 and
        // height 40 give floor(2.25) + 1 = 3.
        val rows = ((contentBottom - startY) / lineHeight).let(::floor).toInt() + 1
        return rows.coerceIn(1, cap)
    }
}
