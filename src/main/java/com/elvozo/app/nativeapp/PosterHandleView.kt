/*
 * Draws a centered rounded grip bar and turns vertical drags on it into a new split of layout
 * weights between previewArea and editorPanel. Dragging up enlarges the editor and dragging down
 * enlarges the preview. The sum of the two weights stays fixed, each move is measured from lastY,
 * and the root is laid out again after every change.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.elvozo.app.theme.AppColors

// 面板拖动条：上拖编辑变大、下拖预览变大。
internal class PosterHandleView(private val activity: NativeDrawPosterActivity) : View(activity) {
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Last touch y, so that each move applies only the change since the previous event.
     */
    private var lastY = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        barPaint.color = AppColors.border
        val barW = activity.dp(44).toFloat()
        val barH = activity.dp(4).toFloat()
        canvas.drawRoundRect(
            (width - barW) / 2f, (height - barH) / 2f, (width + barW) / 2f, (height + barH) / 2f,
            barH / 2f, barH / 2f,
            barPaint,
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastY = event.y; return true }
            MotionEvent.ACTION_MOVE -> {
                val preview = activity.previewArea.layoutParams as LinearLayout.LayoutParams
                val editor = activity.editorPanel.layoutParams as LinearLayout.LayoutParams
                val weightSum = preview.weight + editor.weight
                // 按拖动距离在预览区和编辑面板之间转移 weight，而不是直接改 View 尺寸。
                val delta = event.y - lastY
                // At least 1 px, so the division cannot hit zero before layout.
                val total = (activity.previewArea.height + activity.editorPanel.height).coerceAtLeast(1)
                val deltaWeight = delta / total * weightSum
                // The editor keeps 20–90% of the sum. For example, with sum 2, 1000 px and a 100
                // px drag up, deltaWeight is -0.2, the editor goes from 1 to 1.2 and the preview
                // becomes 0.8.
                val newEditor = (editor.weight - deltaWeight).coerceIn(weightSum * 0.20f, weightSum * 0.90f)
                editor.weight = newEditor
                preview.weight = weightSum - newEditor
                lastY = event.y
                activity.root.requestLayout()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> return true
        }
        return super.onTouchEvent(event)
    }
}
