/*
 * A Drawable that paints a bundled SVG background, stretched on each axis independently to fill
 * its bounds.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.caverock.androidsvg.SVG

class NativeDrawPosterBackground(context: Context) : Drawable() {
    /**
     * The asset is parsed and rendered once per instance, so each draw replays the Picture.
     */
    private val picture = SVG.getFromAsset(context.assets, "lottery-logos/draw-poster-background.svg").renderToPicture()

    override fun draw(canvas: Canvas) {
        // save/restore keeps the transform from affecting later drawing.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // For example, a 1080-wide bounds over a 540-wide picture scales x by 2.
        canvas.scale(
            bounds.width().toFloat() / picture.width,
            bounds.height().toFloat() / picture.height
        )
        canvas.drawPicture(picture)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
