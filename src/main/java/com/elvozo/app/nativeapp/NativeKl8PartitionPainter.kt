/*
 * Paints the 10-by-8 number grid for a partition row and builds a 1080-pixel-wide bitmap of every
 * card in a report. export draws each card as a coloured header strip and calls grid for its body,
 * so cards share the same cell colouring.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

object NativeKl8PartitionPainter {
    fun grid(canvas: Canvas, row: NativeKl8PartitionRow, x: Float, y: Float, width: Float, cellHeight: Float, font: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = Typeface.create("monospace", Typeface.BOLD)
        paint.textSize = font
        paint.textAlign = Paint.Align.CENTER
        val cellWidth = width / 10f
        for (number in 1..80) {
            // Numbers run row by row, ten per row: 23 lands in column 2, row 2.
            val cellX = x + ((number - 1) % 10) * cellWidth
            val cellY = y + ((number - 1) / 10) * cellHeight
            paint.color = when {
                // Hit numbers use one fill for simulation rows and another for drawn rows. The
                // other numbers alternate between two shades in pairs, by number modulo 4.
                number in row.values -> if (row.simulation) 0xFF00A7C4.toInt() else 0xFFD71927.toInt()
                number % 4 in setOf(2, 3) -> 0xFFA8AFB6.toInt()
                else -> 0xFF68717A.toInt()
            }
            canvas.drawRect(cellX + 1f, cellY, cellX + cellWidth - 1f, cellY + cellHeight - 2f, paint)
            paint.color = 0xFFFFFFFF.toInt()
            // Offsetting by the mean of ascent and descent centres the text vertically in the
            // cell.
            canvas.drawText(number.toString(), cellX + cellWidth / 2f, cellY + cellHeight / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
        }
    }

    fun export(report: NativeKl8PartitionReport): Bitmap {
        // columns holds the number of cards per column, rounded up: 5 cards give 3, so the bitmap
        // is 3 * 472 + 68 = 1484 pixels tall.
        val rows = report.cards; val columns = (rows.size + 1) / 2
        val image = Bitmap.createBitmap(1080, columns * 472 + 68, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image); canvas.drawColor(0xFF163D3D.toInt())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFDF58.toInt(); textSize = 26f; typeface = Typeface.DEFAULT_BOLD }
        canvas.drawText("快乐8 · 区分图　历史${report.rows.size}期 + 下一期模拟选号", 16f, 40f, paint)
        val cellWidth = 522f
        // Cards fill two columns, top to bottom.
        rows.forEachIndexed { index, row ->
            val left = 12f + (index / columns) * (cellWidth + 12f)
            val top = 64f + (index % columns) * 472f
            paint.color = if (row.simulation) 0xFF35C8FF.toInt() else 0xFFE0B500.toInt()
            canvas.drawRect(left, top, left + cellWidth, top + 42f, paint)
            paint.color = 0xFF131722.toInt(); paint.textSize = 23f
            canvas.drawText("第${row.period}期", left + 12f, top + 29f, paint)
            paint.textSize = 18f; canvas.drawText(row.date, left + 220f, top + 28f, paint)
            grid(canvas, row, left, top + 46f, cellWidth, 51f, 21f)
        }
        return image
    }
}
