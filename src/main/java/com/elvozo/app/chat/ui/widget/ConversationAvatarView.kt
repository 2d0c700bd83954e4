/*
 * Draws a conversation avatar, either as a fixed text badge for the main public room or as a grid
 * of member tiles. bind resets everything through clear, then launches one coroutine per member
 * that has a URL. Each finished load fills images or errors at that member's index and triggers a
 * redraw. The generation counter makes loads from an older binding write nothing. onDraw clips a
 * rounded square, asks ConversationAvatarLayout for tile positions, and paints each tile as a
 * centre-cropped bitmap or a coloured square with an initial or "!".
 */
package com.elvozo.app.chat.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.ui.ChatUi
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appTextColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ConversationAvatarView(context: Context) : View(context) {
    /**
     * Fill colours for tiles without a bitmap; onDraw picks one from userId, so a given user keeps
     * the same colour.
     */
    companion object { private val DEFAULT_COLORS = intArrayOf(-10119542, -8938560, -4879515, -6978129) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val clip = Path()
    private var members: List<ConversationAvatarMember> = emptyList()
    /**
     * images and errors are always the same size as members, so one index addresses all three.
     */
    private var images: Array<Bitmap?> = emptyArray()
    private var errors = BooleanArray(0)
    // Bumped on every rebind so that late image loads from an earlier binding are ignored
    private var generation = 0
    /**
     * A non-null value makes onDraw draw only the public badge.
     */
    private var publicSeed: Long? = null
    private val publicAvatar by lazy {
        TextView(context).apply {
            gravity = Gravity.CENTER
            appTextColor(this) { Color.WHITE }
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            text = "公"
        }
    }
    private val jobs = mutableListOf<Job>()

    /**
     * Clearing first cancels pending member loads and empties the grid before the badge takes
     * over.
     */
    fun bindMainPublic(seed: Long) {
        clear()
        publicSeed = seed
        appBackground(publicAvatar) { ChatUi.avatarBg(seed) }
        contentDescription = "公共聊天室头像：公"
        invalidate()
    }

    fun bind(avatars: List<ConversationAvatarMember>, loader: ConversationAvatarLoader, scope: CoroutineScope) {
        clear()
        // This is read after clear has bumped the counter, so any later rebind makes the
        // comparison in the loads fail.
        val current = generation
        members = avatars.take(9)
        images = arrayOfNulls(members.size)
        errors = BooleanArray(members.size)
        contentDescription = if (members.size > 1) "群成员组合头像（${members.size}人）" else "会话头像"
        members.forEachIndexed { index, item ->
            val url = item.url ?: return@forEachIndexed
            jobs += scope.launch {
                try {
                    val image = loader.load(url)
                    if (current == generation) {
                        images[index] = image
                        invalidate()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    ChatLog.w("conversation avatar user=${item.userId}: ${error.message}")
                    // A failed tile draws "!", and the description is replaced with the error
                    // text.
                    if (current == generation) {
                        errors[index] = true
                        contentDescription = "头像加载失败：${error.message}"
                        invalidate()
                    }
                }
            }
        }
        // This redraw shows coloured placeholders at once, before any image arrives.
        invalidate()
    }

    fun clear() {
        generation += 1
        jobs.forEach(Job::cancel)
        jobs.clear()
        members = emptyList()
        images = emptyArray()
        errors = BooleanArray(0)
        publicSeed = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only the top-left square of the smaller side is painted.
        val size = minOf(width, height).toFloat()
        if (publicSeed != null) {
            // The TextView is never added to a parent here, so it is measured and laid out by hand
            // before it draws into this canvas.
            val sizeInt = size.toInt()
            val measure = MeasureSpec.makeMeasureSpec(sizeInt, MeasureSpec.EXACTLY)
            publicAvatar.measure(measure, measure)
            publicAvatar.layout(0, 0, sizeInt, sizeInt)
            publicAvatar.draw(canvas)
            return
        }
        clip.reset()
        clip.addRoundRect(RectF(0f, 0f, size, size), ChatUi.dp(5).toFloat(), ChatUi.dp(5).toFloat(), Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clip)
        canvas.drawColor(AppColors.chartHeader)
        // The layout returns exactly members.size tiles for up to nine members, which keeps the
        // images and errors indices in range.
        ConversationAvatarLayout.tiles(members.size).forEachIndexed { index, tile ->
            val rect = RectF(tile.left * size, tile.top * size, (tile.left + tile.size) * size, (tile.top + tile.size) * size)
            val image = images[index]
            if (image != null) {
                // Centre-crop the bitmap to a square
                val crop = minOf(image.width, image.height)
                // For example, a 200×120 bitmap gives crop 120, sx 40 and sy 0.
                val sx = (image.width - crop) / 2
                val sy = (image.height - crop) / 2
                canvas.drawBitmap(image, Rect(sx, sy, sx + crop, sy + crop), rect, paint)
            } else {
                // floorMod keeps the index non-negative for negative ids; userId −1 picks index 3.
                paint.color = DEFAULT_COLORS[Math.floorMod(members[index].userId, DEFAULT_COLORS.size.toLong()).toInt()]
                canvas.drawRect(rect, paint)
                paint.color = Color.WHITE
                paint.textAlign = Paint.Align.CENTER
                paint.textSize = rect.width() * 0.43f
                // Ascent is negative and descent positive, so subtracting half their sum from
                // centerY places the baseline so that the glyph is centred vertically.
                canvas.drawText(if (errors[index]) "!" else ChatUi.avatarInitial(members[index].name), rect.centerX(), rect.centerY() - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint)
            }
        }
        canvas.restoreToCount(save)
    }
}
