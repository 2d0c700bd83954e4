/*
 * Draws a horizontal row of colored circles, one per relation summary that
 * NativeTrendRelationGraphData derives from the current report and selected modes, joined by a
 * line and labelled with its count and hit rate, under a title showing the report window.
 * setReport and setModes store state, rebuild the accessibility description and invalidate. onDraw
 * recomputes summaries and probabilities on every pass and re-reads the AppTheme palette each
 * time, so a theme change needs only a redraw.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.View
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appRefresh

internal class NativeTrendRelationGraphView(context: Context) : View(context) {
    private var report: NativeTrendReport? = null
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(224, 228, 236); textSize = dp(13F); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = dp(12F); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(70, 74, 84); strokeWidth = dp(2F); style = Paint.Style.STROKE
    }
    private var modes: Set<String> = emptySet()
    /**
     * The appRefresh callback only invalidates, which is enough because all theme colors are read
     * inside onDraw.
     */
    init { appRefresh(this) { invalidate() } }

    fun setReport(value: NativeTrendReport) {
        report = value
        updateContentDescription()
        invalidate()
    }

    fun setModes(value: Set<String>) {
        // toSet builds a new set, so later changes to the caller's set do not alter what is drawn.
        modes = value.toSet()
        updateContentDescription()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = AppTheme.colors(context)
        canvas.drawColor(p.panel)
        labelPaint.color = p.text
        edgePaint.color = p.border

        // With no report, or no summaries for the selected modes, only the prompt text is drawn.
        val summaries = report?.let { NativeTrendRelationGraphData.summarize(it, modes) } ?: emptyList()
        val probabilities = report?.let { NativeTrendRelationGraphData.probabilities(it, modes) } ?: emptyList()
        if (summaries.isEmpty()) {
            canvas.drawText("请选择关系模式", width / 2F, height / 2F, labelPaint)
            return
        }

        // Centers are spaced evenly at width*(i+1)/(n+1); three summaries on a 400px view sit at x
        // 100, 200 and 300.
        val y = height * 0.55F
        val points = summaries.mapIndexed { index, _ ->
            PointF(width * (index + 1F) / (summaries.size + 1F), y)
        }
        // After drop(1), index points at the previous point, so each circle is joined to its left
        // neighbour.
        points.drop(1).forEachIndexed { index, point ->
            canvas.drawLine(points[index].x, point.y, point.x, point.y, edgePaint)
        }

        summaries.forEachIndexed { index, summary ->
            val point = points[index]
            val color = relationColor(summary.mode)
            canvas.drawCircle(point.x, point.y, dp(30F), Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
            })
            // Labels on the circles use onPrimary, and labelPaint is set back to the text color
            // before the title is drawn.
            labelPaint.color = p.onPrimary
            canvas.drawText(relationLabel(summary.mode), point.x, point.y - dp(4F), labelPaint)
            // The probability is matched by mode and shown as a percentage with one decimal, so a
            // rate of 0.125 becomes 12.5; a missing mode shows 0.0.
            val rate = probabilities.firstOrNull { it.mode == summary.mode }
                ?.let { String.format("%.1f", it.rate * 100) } ?: "0.0"
            canvas.drawText("${summary.count} · $rate%", point.x, point.y + dp(15F), countPaint)
        }
        labelPaint.color = p.text
        canvas.drawText("关系命中概率 · 近${report?.window ?: 0}期", width / 2F, dp(28F), labelPaint)
    }

    private fun updateContentDescription() {
        // Without a report the existing description is left as it is.
        val value = report ?: return
        val summaries = NativeTrendRelationGraphData.summarize(value, modes)
        contentDescription = if (summaries.isEmpty()) {
            "关系图，未选择关系模式"
        } else {
            val probabilities = NativeTrendRelationGraphData.probabilities(value, modes)
            "关系图，近${value.window}期，" + summaries.joinToString("、") {
                val rate = probabilities.firstOrNull { probability -> probability.mode == it.mode }
                    ?.let { probability -> String.format("%.1f", probability.rate * 100) } ?: "0.0"
                "${relationLabel(it.mode)}${it.count}格，$rate%"
            }
        }
    }

    /**
     * Unlisted modes get the fallback color here and their raw mode string as their label.
     */
    private fun relationColor(mode: String): Int = when (mode) {
        "consecutive" -> 0xFF337FB1.toInt()
        "drop" -> 0xFFDD7731.toInt(); "diagonal" -> 0xFF7664A8.toInt(); else -> 0xFF0F6F64.toInt()
    }

    private fun relationLabel(mode: String): String = when (mode) {
        "consecutive" -> "连续"; "drop" -> "重号"; "diagonal" -> "斜连"; else -> mode
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
