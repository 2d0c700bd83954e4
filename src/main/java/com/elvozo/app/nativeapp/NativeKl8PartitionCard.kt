/*
 * A card view for one partition row: a header band with the period and date, with the 80-number
 * grid from NativeKl8PartitionPainter below it. Only non-simulation rows react to clicks, and they
 * pass their period to the selected callback.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appRefresh

class NativeKl8PartitionCard(
    context: Context,
    val row: NativeKl8PartitionRow,
    selected: (String) -> Unit
) : View(context) {

    init {
        isFocusable = true; isClickable = !row.simulation
        contentDescription = "第${row.period}期，${row.date}，${if (row.simulation) "模拟选号" else "开奖号码"}${row.values.sorted().joinToString("、")}"
        if (!row.simulation) setOnClickListener { selected(row.period) }
        appRefresh { invalidate() }
    }

    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        // The grid needs 8 rows of width/10, which is 0.8 of the width. The rest is the header,
        // scaled by font scale: width 1000 at density 2 gives 112 + 800 = 912.
        setMeasuredDimension(width, (56 * resources.displayMetrics.density * resources.configuration.fontScale + width * .8f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val theme = AppTheme.current; val d = resources.displayMetrics.density
        // Header height, worked out the same way as in onMeasure.
        val article = height - width * .8f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = theme.panel; canvas.drawRect(0f, 0f, width.toFloat(), article, paint)
        paint.color = theme.accent; paint.textSize = 14 * resources.displayMetrics.scaledDensity; paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("第${row.period}期", 12 * d, article * .42f, paint)
        paint.color = theme.muted; paint.textSize = 11 * resources.displayMetrics.scaledDensity
        canvas.drawText(row.date, 12 * d, article * .8f, paint)
        NativeKl8PartitionPainter.grid(canvas, row, 0f, article, width.toFloat(), width / 10f, 13 * resources.displayMetrics.scaledDensity)
    }
}
