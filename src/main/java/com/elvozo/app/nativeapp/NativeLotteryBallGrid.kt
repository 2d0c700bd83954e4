/*
 * A ViewGroup that arranges its children row by row in square cells, with a fixed number of
 * columns. Measurement and layout work out the cell size the same way, from the width inside the
 * padding.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.view.ViewGroup

class NativeLotteryBallGrid(context: Context, private val columns: Int) : ViewGroup(context) {
    init {
        require(columns > 0) { "number grid columns must be positive" }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val usableWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        // Integer division leaves any spare pixels on the right. The floor of 1 keeps cells from
        // having zero size when the width is 0.
        val cell = (usableWidth / columns).coerceAtLeast(1)
        for (index in 0 until childCount) {
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
            )
        }
        // Rounds up. With 14 children in 6 columns, (14 + 5) / 6 = 3 rows. With a width of 330,
        // padding of 15 on each side and 6 columns, each cell is 50 and the height is 30 + 150.
        val rows = (childCount + columns - 1) / columns
        val height = paddingTop + paddingBottom + rows * cell
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Works the cell size out again from the bounds actually assigned, which may differ from
        // the measured width.
        val usableWidth = (right - left - paddingLeft - paddingRight).coerceAtLeast(0)
        val cell = (usableWidth / columns).coerceAtLeast(1)
        for (index in 0 until childCount) {
            val column = index % columns
            val row = index / columns
            val childLeft = paddingLeft + column * cell
            val childTop = paddingTop + row * cell
            getChildAt(index).layout(childLeft, childTop, childLeft + cell, childTop + cell)
        }
    }
}
