/*
 * Renders a lottery draw summary poster from a NativePosterModel, either on screen through onDraw
 * or into a bitmap through renderBitmap, with both paths sharing drawPoster. drawPoster works in a
 * fixed 1080x2160 space and paints the background, header text, optional avatar, a white card
 * listing each game with logo, date and period line and ball grid, then the bottom copy, footer
 * lines and optional QR code. The two Paint objects are shared by every helper, so a helper that
 * changes shader, style or alignment puts it back before another helper relies on it. Logo bitmaps
 * are loaded from assets and kept per game code.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

import com.caverock.androidsvg.SVG

class NativeDrawPosterView(context: Context) : View(context) {
    /**
     * Assigning a model triggers a redraw; while it is null, onDraw draws nothing and renderBitmap
     * throws.
     */
    var model: NativePosterModel? = null
        set(value) {
            field = value
            invalidate()
        }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Keyed by game code; only non-null bitmaps are reused, because getOrPut treats a stored null
     * as absent and loads again.
     */
    private val logoCache = mutableMapOf<String, Bitmap?>()
    private val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

    /**
     * Keeps a 1:2 width-to-height ratio: it takes the full available width and doubles it, and if
     * that is taller than allowed it uses the full height and halves it, so 1000x1500 available
     * gives 750x1500.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        var width = maxWidth
        var height = width * 2
        if (height > maxHeight) {
            height = maxHeight
            width = height / 2
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentModel = model ?: return
        drawPoster(canvas, width.toFloat(), height.toFloat(), currentModel)
    }

    /**
     * The default size equals the layout space, so the scale in drawPoster is 1; throws
     * IllegalStateException when no model is set.
     */
    fun renderBitmap(width: Int = 1080, height: Int = 2160): Bitmap {
        val source = checkNotNull(model) { "海报数据尚未就绪" }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawPoster(canvas, width.toFloat(), height.toFloat(), source)
        return bitmap
    }

    // The poster is laid out in a fixed 1080x2160 space and scaled to the target size.
    private fun drawPoster(canvas: Canvas, targetWidth: Float, targetHeight: Float, source: NativePosterModel) {
        if (targetWidth <= 0f || targetHeight <= 0f) return
        canvas.save()
        // Each axis is scaled on its own, so a 540x1080 target gives 0.5 on both, while a target
        // that is not 1:2 stretches the layout.
        canvas.scale(targetWidth / 1080f, targetHeight / 2160f)
        fill.shader = LinearGradient(
            0f,
            0f,
            1080f,
            2160f,
            intArrayOf(0xffaf1721.toInt(), 0xffd94b22.toInt(), 0xff8e1726.toInt()),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        // A theme picture replaces the whole background; otherwise the gradient rectangle and an
        // inset border are drawn.
        NativeDrawPosterThemes.picture(source.themeId)?.let { picture ->
            canvas.drawPicture(picture)
        } ?: run {
            canvas.drawRect(0f, 0f, 1080f, 2160f, fill)
            fill.shader = null
            fill.style = Paint.Style.STROKE
            fill.strokeWidth = 3f
            fill.color = 0xffedbd75.toInt()
            canvas.drawRect(20f, 20f, 1060f, 2140f, fill)
            fill.style = Paint.Style.FILL
        }
        // Clears the gradient in the picture branch too, so the white card and dividers below are
        // drawn in plain colours.
        fill.shader = null

        text(canvas, "彩枢汇｜最新开奖汇总", 64f, 89f, 46f, 0xfffff4d9.toInt(), 952f)
        // The headline gets less width when an avatar takes the top-right corner.
        text(canvas, source.topText.ifBlank { "好运常伴，喜乐相随" }, 64f, 178f, 64f, 0xffffe4a1.toInt(), if (source.avatar != null) 744f else 952f, true)
        text(canvas, "汇总时间：${source.stamp}", 64f, 246f, 34f, 0xffffffff.toInt(), 952f)

        source.avatar?.let { avatar(canvas, it) }
        fill.color = 0xffffffff.toInt()
        canvas.drawRoundRect(38f, 286f, 1042f, 1786f, 20f, 20f, fill)

        // Rows start at 332 and advance 196 units each, so the seventh row starts at 1508.
        var y = 332f
        source.games.forEachIndexed { index, game ->
            logo(game.game)?.let { icon -> canvas.drawBitmap(icon, null, RectF(66f, y, 134f, y + 52f), null) }
            text(canvas, game.name, 152f, y + 37f, 38f, 0xff263038.toInt(), 232f)
            text(canvas, meta(game), 392f, y + 37f, 35f, 0xff586168.toInt(), 580f)
            balls(canvas, NativeDrawPosterThemes.palette(source.themeId), game, 152f, y + 72f, 80f, 14f)
            // Draws a divider between rows, never after the last one.
            if (index < source.games.lastIndex) {
                fill.color = 0xffece7e2.toInt()
                canvas.drawRect(66f, y + 170f, 1014f, y + 171f, fill)
            }
            y += 196f
        }

        // The bottom copy is narrowed to 560 when a QR code is shown, because the QR panel starts
        // at x 678.
        bottomCopy(canvas, source.bottomText, if (source.qr != null) 560f else 952f)
        if (source.storeLine.isNotBlank()) text(canvas, source.storeLine, 64f, 1966f, 32f, 0xe0ffffff.toInt(), 720f)
        text(canvas, "彩枢汇整理展示", 64f, 2034f, 36f, 0xffffffff.toInt(), 952f)
        text(canvas, "开奖信息以彩票发行机构公布结果为准", 64f, 2090f, 30f, 0xfff7d9ce.toInt(), 700f)

        source.qr?.let { qr ->
            fill.color = 0xffffffff.toInt()
            canvas.drawRoundRect(678f, 1790f, 1010f, 2122f, 16f, 16f, fill)
            canvas.drawBitmap(qr, null, RectF(708f, 1820f, 980f, 2092f), null)
        }
        canvas.restore()
    }

    private fun avatar(canvas: Canvas, avatar: Bitmap) {
        fill.color = 0xffffffff.toInt()
        // A white disc of radius 89 sits behind the clip circle of radius 84, leaving a 5-unit
        // ring.
        canvas.drawCircle(932f, 120f, 89f, fill)
        canvas.save()
        val clip = Path().apply { addCircle(932f, 120f, 84f, Path.Direction.CW) }
        canvas.clipPath(clip)
        // Center-crop the avatar into the circle.
        val scale = maxOf(168f / avatar.width, 168f / avatar.height)
        // Using the larger scale makes the shorter side fill the 168 diameter; a 200x100 avatar
        // scales by 1.68 to 336x168 and its sides are clipped.
        val width = avatar.width * scale
        val height = avatar.height * scale
        canvas.drawBitmap(avatar, null, RectF(932f - width / 2f, 120f - height / 2f, 932f + width / 2f, 120f + height / 2f), null)
        canvas.restore()
    }

    private fun balls(canvas: Canvas, theme: NativeDrawPosterThemes.Palette, game: NativeDrawSummary, x: Float, y: Float, size: Float, gap: Float) {
        val values = game.values
        if (values.isEmpty()) return
        // The value named rows is the number of balls per line: 5 for kl8, so 20 values form four
        // lines of five; every other game puts all values on one line.
        val rows = if (game.game == "kl8") 5 else values.size
        // Values at or after this index use the back colours: the seventh onward for ssq, the
        // sixth onward for dlt, none for other games.
        val frontCount = when (game.game) {
            "ssq" -> 6
            "dlt" -> 5
            else -> Int.MAX_VALUE
        }
        values.forEachIndexed { index, rawValue ->
            val column = index % rows
            val row = index / rows
            // With size 80 and gap 14 each step is 94 units, so index 2 at x 152 is centred at 152
            // + 188 + 40 = 380.
            val centerX = x + column * (size + gap) + size / 2f
            val centerY = y + row * (size + gap) + size / 2f
            val isBack = index >= frontCount
            val light = if (isBack) theme.backLight else theme.ballLight
            val mid = if (isBack) theme.back else theme.ball
            val deep = if (isBack) theme.backDeep else theme.ballDeep
            val border = if (isBack) 0xffbac6be.toInt() else 0xffd6b377.toInt()
            ball(canvas, centerX, centerY, size / 2f, colorHex(light), colorHex(mid), colorHex(deep), border)
            textPaint.typeface = bold
            textPaint.textSize = size * 0.48f
            // A theme text colour overrides both the back text colour and the default front
            // colour.
            textPaint.color = posterTextColor(if (isBack) colorHex(theme.backText) else 0xfffff8e9.toInt())
            drawCentered(canvas, ballText(game.game, rawValue), centerX, centerY + 1f)
        }
    }

    private fun ball(canvas: Canvas, cx: Float, cy: Float, r: Float, light: Int, mid: Int, deep: Int, border: Int) {
        // The gradient centre sits up and left of the ball centre with radius 1.125 r, which puts
        // the light spot towards the top-left.
        fill.shader = RadialGradient(
            cx - r * 0.325f,
            cy - r * 0.6f,
            r * 1.125f,
            intArrayOf(light, mid, deep),
            floatArrayOf(0f, 0.46f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, r, fill)
        fill.shader = null
        fill.style = Paint.Style.STROKE
        fill.strokeWidth = r * 0.0375f
        fill.color = border
        // Half of the stroke width is about 0.019 r, so drawing on this smaller radius keeps the
        // border's outer edge at r.
        canvas.drawCircle(cx, cy, r - r * 0.019f, fill)
        fill.style = Paint.Style.FILL
        // Glossy highlight on the upper part of the ball.
        fill.shader = LinearGradient(
            0f,
            cy - r * 0.875f,
            0f,
            cy - r * 0.25f,
            0x80ffffff.toInt(),
            0x00ffffff,
            Shader.TileMode.CLAMP
        )
        canvas.drawOval(cx - r * 0.65f, cy - r * 0.875f, cx + r * 0.65f, cy - r * 0.25f, fill)
        fill.shader = null
    }

    /**
     * Reads the theme from the model property rather than from the model passed to drawPoster; a
     * theme with textColor set recolours every text, otherwise the fallback is used.
     */
    private fun posterTextColor(fallback: Int): Int =
        NativeDrawPosterThemes.palette(model?.themeId).textColor?.let(::colorHex) ?: fallback

    /**
     * Any string Color.parseColor rejects is drawn as white.
     */
    private fun colorHex(value: String): Int =
        try {
            Color.parseColor(value)
        } catch (e: Exception) {
            Color.WHITE
        }

    private fun drawCentered(canvas: Canvas, value: String, cx: Float, cy: Float) {
        textPaint.textAlign = Paint.Align.CENTER
        // ascent is negative, so moving the baseline by half of ascent plus descent centres the
        // glyph box vertically on cy.
        val y = cy - (textPaint.ascent() + textPaint.descent()) / 2f
        canvas.drawText(value, cx, y, textPaint)
        // bottomCopy never sets alignment itself, so it depends on LEFT being restored here.
        textPaint.textAlign = Paint.Align.LEFT
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, startSize: Float, color: Int, maxWidth: Float, bold: Boolean = false) {
        if (value.isEmpty()) return
        var size = startSize
        textPaint.typeface = if (bold) this.bold else Typeface.DEFAULT
        textPaint.textSize = size
        // Shrinks in steps of 2 until the text fits or the size reaches 24, where it is drawn even
        // if still wider; a 46 start tries 44, 42 and so on.
        while (size > 24f && textPaint.measureText(value) > maxWidth) {
            size -= 2f
            textPaint.textSize = size
        }
        textPaint.color = posterTextColor(color)
        textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(value, x, y, textPaint)
    }

    private fun bottomCopy(canvas: Canvas, value: String, maxWidth: Float) {
        if (value.isBlank()) return
        textPaint.typeface = bold
        // A single line is kept only if the first size that fits is 44 or more; if it first fits
        // at 42 or 40, or not at all, the two-line layout is tried.
        for (size in 54 downTo 40 step 2) {
            textPaint.textSize = size.toFloat()
            if (textPaint.measureText(value) <= maxWidth) {
                if (size >= 44) {
                    textPaint.textSize = size.toFloat()
                    textPaint.color = posterTextColor(0xffffe4a1.toInt())
                    canvas.drawText(value, 64f, 1908f, textPaint)
                    return
                }
                break
            }
        }

        // Split into two balanced lines, preferring a break right after punctuation.
        for (size in 46 downTo 40 step 2) {
            textPaint.textSize = size.toFloat()
            var best: Pair<String, String>? = null
            var bestScore = Float.MAX_VALUE
            // Tries every split point and keeps the one whose halves both fit and are closest in
            // width.
            for (i in 1 until value.length) {
                val left = value.substring(0, i)
                val right = value.substring(i)
                val leftWidth = textPaint.measureText(left)
                val rightWidth = textPaint.measureText(right)
                if (leftWidth > maxWidth || rightWidth > maxWidth) continue
                // A break right after one of these punctuation marks earns a 260-unit bonus, so it
                // wins unless another split is over 260 units better balanced.
                val score = kotlin.math.abs(leftWidth - rightWidth) - if ("，。；！？、".contains(value[i - 1])) 260f else 0f
                if (score < bestScore) {
                    bestScore = score
                    best = left to right
                }
            }
            best?.let { pair ->
                textPaint.color = posterTextColor(0xffffe4a1.toInt())
                // The first line is raised by 1.22 times the size, so at 46 it sits 56.12 units
                // above the second.
                canvas.drawText(pair.first, 64f, 1908f - size * 1.22f, textPaint)
                canvas.drawText(pair.second, 64f, 1908f, textPaint)
                return
            }
        }

        // Reached when no split fits even at 40; the text is drawn on one line at 40 whatever its
        // width.
        textPaint.color = posterTextColor(0xffffe4a1.toInt())
        textPaint.textSize = 40f
        canvas.drawText(value, 64f, 1908f, textPaint)
    }

    /**
     * Expects year-month-day text; it keeps the year's last two digits, drops leading zeros from
     * month and day, and cuts the first two characters from a 7-character period, while any other
     * date shape shows only the period.
     */
    private fun meta(game: NativeDrawSummary): String {
        val parts = game.date.split("-")
        if (parts.size != 3) return "${game.period}期"
        val period = game.period.takeIf { it.length != 7 } ?: game.period.substring(2)
        return "${parts[0].takeLast(2)}-${parts[1].toInt()}-${parts[2].toInt()}号${period}期"
    }

    /**
     * Non-numeric values are shown unchanged; pl5, pl3 and fc3d show plain numbers, other games
     * pad to two digits, so 7 becomes 07.
     */
    private fun ballText(game: String, value: String): String {
        val number = value.toIntOrNull() ?: return value
        return when (game) {
            "pl5", "pl3", "fc3d" -> number.toString()
            else -> number.toString().padStart(2, '0')
        }
    }

    private fun logo(game: String): Bitmap? = logoCache.getOrPut(game) { loadLogo(game) }

    /**
     * Any exception while loading yields null, and the row is then drawn without a logo.
     */
    private fun loadLogo(game: String): Bitmap? =
        try {
            if (game == "ssq" || game == "dlt") {
                val picture = SVG.getFromAsset(context.assets, "lottery-logos/$game-official.svg").renderToPicture()
                val bitmap = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Fits the SVG into 96x72 keeping its aspect, so a 192x72 picture is scaled by
                // min(0.5, 1) = 0.5.
                val scale = minOf(96f / picture.width, 72f / picture.height)
                canvas.scale(scale, scale)
                canvas.drawPicture(picture)
                bitmap
            } else {
                context.assets.open("lottery-logos/$game-official.png").use(BitmapFactory::decodeStream)
            }
        } catch (e: Exception) {
            null
        }
}
