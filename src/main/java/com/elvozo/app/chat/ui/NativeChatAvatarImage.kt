/*
 * Decides whether an avatar bitmap already looks like a circular portrait and installs it as a
 * rounded or circular background on a TextView. The installation happens only if the view's tag
 * still matches.
 */
package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.elvozo.app.theme.AppTheme
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** Prepares avatar bitmaps as backgrounds of chat avatar views. */
internal object NativeChatAvatarImage {
    /** True when the image looks like a portrait already cut to a circle on a light or transparent matte. */
    internal fun circularPortrait(bitmap: Bitmap): Boolean {
        // Downscaling to 64 by 64 lets the same fixed radii and thresholds work for any source
        // size.
        val sample = Bitmap.createScaledBitmap(bitmap, 64, 64, true)
        var total = 0; var transparent = 0
        // Samples only the corners outside radius 34 from the center; more than 98.5% of them must
        // be matte.
        for (y in 0 until 64) for (x in 0 until 64) if (hypot(x - 31.5, y - 31.5) > 34) {
            total += 1; if (matte(sample, x, y)) transparent += 1
        }
        var rimOpaque = 0
        // Checks 32 points on a circle of radius 27; at least 29 of them must be non-matte,
        // meaning the portrait fills up to its rim.
        for (index in 0 until 32) {
            val angle = Math.PI * index / 16; val radius = 27.0
            val x = Math.rint(31.5 + cos(angle) * radius).toInt(); val y = Math.rint(31.5 + sin(angle) * radius).toInt()
            if (!matte(sample, x, y)) rimOpaque += 1
        }
        // createScaledBitmap may return the source itself, and only a separate copy is recycled.
        if (sample !== bitmap) sample.recycle()
        return transparent.toDouble() / total > 0.985 && rimOpaque >= 29
    }

    private fun matte(bitmap: Bitmap, x: Int, y: Int): Boolean {
        val pixel = bitmap.getPixel(x, y)
        // A pixel counts as matte when it is nearly transparent or all three channels are above
        // 235.
        return Color.alpha(pixel) < 16 || min(Color.red(pixel), min(Color.green(pixel), Color.blue(pixel))) > 235
    }

    fun apply(view: TextView, bitmap: Bitmap, expectedTag: String): Boolean {
        // A view rebound to another avatar keeps a different tag, so the stale bitmap is skipped.
        if (view.tag != expectedTag) return false
        val circular = circularPortrait(bitmap)
        // Circular portraits lose a 2% border; for example, a 200-pixel image has 4 pixels cropped
        // from each side, leaving 192 by 192.
        val inset = if (circular) (minOf(bitmap.width, bitmap.height) * 0.02f).toInt() else 0
        val content = if (inset <= 0) bitmap else Bitmap.createBitmap(
            bitmap, inset, inset, bitmap.width - inset * 2, bitmap.height - inset * 2
        )
        val drawable = RoundedBitmapDrawableFactory.create(view.resources, content).apply {
            cornerRadius = 5f * view.resources.displayMetrics.density
            isCircular = circular
        }
        view.text = ""
        AppTheme.bind(view, "background") { view.background = drawable }
        return true
    }
}
