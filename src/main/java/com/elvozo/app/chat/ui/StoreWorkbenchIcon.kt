/*
 * Draws one of a fixed set of outline icons as a Drawable. The constructor picks path data by
 * kind, parses it once into a Path, and sets up a round-capped stroke paint in the given colour.
 * draw() then scales that 24-unit path into the current bounds. Alpha and colour filter changes go
 * straight to the shared paint and trigger a redraw.
 */
package com.elvozo.app.chat.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser

/**
 * An unknown kind makes construction fail through error(), so every kind a caller passes must
 * appear in the when below.
 */
class StoreWorkbenchIcon(
    kind: String,
    color: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        // Stroke width is in path units, so it scales with the icon: at 48 px square bounds the
        // scale is 2 and lines draw 3.6 px wide.
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Parsed once per instance; coordinates stay in the 24-unit space and are mapped to pixels
     * only at draw time.
     */
    private val path: Path =
        PathParser.createPathFromPathData(
            when (kind) {
                // 24×24 视口内的单线描边路径。
                "sticker" -> "M3 3H21V14L14 21H3Z M14 21V14H21 M7 8H16 M7 12H11"
                "person" -> "M16 6A4 4 0 1 1 8 6A4 4 0 1 1 16 6 M4 22V19Q4 12 12 12Q20 12 20 19V22"
                "ticket" -> "M3 4H21V9Q16 12 21 15V20H3V15Q8 12 3 9Z M15 7V9 M15 12V13 M15 16V17"
                "profile" -> "M14 7A4 4 0 1 1 6 7A4 4 0 1 1 14 7 M3 21V19Q3 14 10 14Q14 14 16 16 " +
                    "M19 8V16 M16 11Q19 8 22 11 M16 13Q19 16 22 13"
                "tools" -> "M14 3A6 6 0 0 0 7 11L2.8 15.2A3.5 3.5 0 0 0 7.8 20.2L12 16" +
                    "A6 6 0 0 0 21 7L17 11L13 7Z"
                "store" -> "M4 10V21H20V10 M3 10L5 3H19L21 10 M3 10Q6 14 9 10Q12 14 15 10" +
                    "Q18 14 21 10 M9 21V15H15V21"
                "layout" -> "M3 3H21V21H3Z M11 3V21 M11 12H21"
                "users" -> "M13 7A3 3 0 1 1 7 7A3 3 0 1 1 13 7 M3 21V18Q3 13 10 13Q17 13 17 18V21 " +
                    "M17 4Q23 5 20 10 M20 14Q23 15 23 20"
                "wallet" -> "M4 7V4H19V8 M4 8H21V21H3V8Z M21 12H16V17H21 M17.5 14.5H18"
                "shield" -> "M12 2L21 6L20 14Q18 20 12 22Q6 20 4 14L3 6Z M8 12L11 15L17 9"
                "calendar" -> "M3 5H21V21H3Z M7 2V7 M17 2V7 M3 10H21 M7 14H10 M14 14H17 M7 18H10"
                "workflow" -> "M3 3H9V9H3Z M15 15H21V21H15Z M15 3H21V9H15Z M9 6H15 M6 9V18H15"
                "audit" -> "M6 3H19V18Q19 22 15 22H5Q1 22 1 18H12Q12 22 16 22 M6 3V18 " +
                    "M10 7H16 M10 11H16 M10 15H14"
                "alert" -> "M12 3L22 20H2Z M12 9V13 M12 16.5V17"
                "file" -> "M4 2H14L20 8V22H4Z M14 2V8H20 M8 12H16 M8 16H16 M8 19H13"
                "chat" -> "M21 11.5A8.5 8.5 0 0 1 8.3 19L3 21L5 15.7A8.5 8.5 0 1 1 21 11.5Z"
                "megaphone" -> "M4 10V14Q4 16 6 16H9L18 20V4L9 8H6Q4 8 4 10Z M9 16L11 21H7L6 16 " +
                    "M21 8V16"
                "bell" -> "M18 8A6 6 0 0 0 6 8Q6 15 3 17H21Q18 15 18 8Z M10 21H14"
                "smile" -> "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12 M8 8V9 M16 8V9 " +
                    "M7 14Q12 20 17 14"
                "tasks" -> "M8 4H5V21H19V4H16 M8 2H16V6H8Z M8 11L10 13L14 9 M8 17H16"
                "clock" -> "M21 12A9 9 0 1 1 3 12A9 9 0 1 1 21 12 M12 6V12L16 14"
                "share" -> "M18 3L21 6L18 9 M21 6H12Q5 6 5 13V15 M13 12V21H3V11H7"
                "refresh" -> "M20 6V10H16 M20 10A8 8 0 1 0 19 16 M4 18V14H8 M4 14A8 8 0 0 0 5 8"
                "sparkles" -> "M13 3L15.5 9.5L22 12L15.5 14.5L13 21L10.5 14.5L4 12L10.5 9.5Z " +
                    "M4 2V6 M2 4H6 M4 18V22 M2 20H6"
                "chevron-down" -> "M6 9L12 15L18 9"
                "chevron-right" -> "M9 6L15 12L9 18"
                "close" -> "M6 6L18 18 M18 6L6 18"
                "image" -> "M3 3H21V21H3Z M3 17L9 11L14 16L17 13L21 17 M17 7A1.5 1.5 0 1 1 14 7A1.5 1.5 0 1 1 17 7"
                "radio" -> "M12 13V22 M8 22H16 M7 5Q1 11 7 17 M17 5Q23 11 17 17 M9 8Q6 11 9 14 M15 8Q18 11 15 14 M13 11A1 1 0 1 1 11 11A1 1 0 1 1 13 11"
                "video" -> "M3 5H16V19H3Z M16 10L22 7V17L16 14"
                "scissors" -> "M9 6A3 3 0 1 1 3 6A3 3 0 1 1 9 6 M9 18A3 3 0 1 1 3 18A3 3 0 1 1 9 18 M8.1 8.1L20 20 M8.1 15.9L20 4"
                "clapper" -> "M4 8H20V20H4Z M4 8L6 3H21L19 8 M9 3L7 8 M15 3L13 8 M4 13H20"
                "receipt" -> "M5 2L8 4L12 2L16 4L19 2V22L16 20L12 22L8 20L5 22Z M9 8H15 M9 12H15 M9 16H13"
                "edit-image" -> "M3 4H14V15H3Z M3 13L7 9L10 12L12 10L14 12 M11 4A1.5 1.5 0 1 1 8 4A1.5 1.5 0 1 1 11 4 M14 18L20 12L22 14L16 20L12 21Z"
                // 名片描边词汇：证件边、身份圈与联系信息行构成独立的“名片”意象。
                "contact" -> "M6 3H21V21H6Z M2 7H7 M2 12H7 M2 17H7 M16 9A2 2 0 1 1 12 9A2 2 0 1 1 16 9 M10 17Q10 12 14 12Q18 12 18 17"
                else -> error("未声明的店主图标：$kind")
            },
        )

    /**
     * Save and restore keep the translate and scale from leaking into whatever the canvas draws
     * afterwards.
     */
    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Example: bounds of 96 by 48 pixels give scales 4 and 2, so non-square bounds stretch the
        // icon instead of keeping its aspect ratio.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        canvas.drawPath(path, paint)
        // restoreToCount also unwinds any save left unbalanced in between.
        canvas.restoreToCount(save)
    }

    /**
     * Alpha is set on the paint, so it replaces the alpha channel of the constructor colour;
     * invalidateSelf asks the host to redraw.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    /**
     * A null filter removes any earlier filter from the paint.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always reported as translucent, because the strokes leave most of the bounds uncovered.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
