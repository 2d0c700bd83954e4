/*
 * An ImageView that crops its bitmap around a focal point (fractions of the image), with a zoom,
 * and tints it through a colour matrix: brightness scales each channel, lift adds to it, and the
 * tone's saturation mixes toward grey.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.widget.ImageView
import kotlin.math.max

internal open class NativeMarketingFocalImageView(
    context: Context,
    private var focalX: Float = 0.5f,
    private var focalY: Float = 0.5f,
) : ImageView(context) {
    private var zoom = 1f
    private var brightness = 1f
    private var lift = 0f
    private var saturation = 1f

    init {
        scaleType = ScaleType.MATRIX
    }

    /** Darkens (brightness below 1) and desaturates the image, e.g. under banner text. */
    fun setTone(brightness: Float, saturation: Float) {
        this.brightness = brightness
        this.saturation = saturation
        lift = 0f
        applyFilter()
    }

    fun applyPresentation(presentation: NativeMarketingPosterPresentation) {
        focalX = presentation.focalX
        focalY = presentation.focalY
        zoom = presentation.zoom
        brightness = presentation.brightness
        lift = presentation.lift
        applyFilter()
        updateMatrix()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean = super.setFrame(l, t, r, b).also { updateMatrix() }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        updateMatrix()
    }

    private fun applyFilter() {
        val matrix = ColorMatrix().apply { setSaturation(saturation) }
        matrix.postConcat(ColorMatrix(floatArrayOf(
            brightness, 0f, 0f, 0f, lift,
            0f, brightness, 0f, 0f, lift,
            0f, 0f, brightness, 0f, lift,
            0f, 0f, 0f, 1f, 0f,
        )))
        colorFilter = ColorMatrixColorFilter(matrix)
    }

    private fun updateMatrix() {
        val image = drawable ?: return
        val w = image.intrinsicWidth.toFloat()
        val h = image.intrinsicHeight.toFloat()
        if (w <= 0 || h <= 0 || width == 0 || height == 0) return
        val scale = max(width / w, height / h) * zoom
        // The focal point lands on the view's centre, clamped so no empty edge shows.
        val dx = (width / 2f - focalX * w * scale).coerceIn(width - w * scale, 0f)
        val dy = (height / 2f - focalY * h * scale).coerceIn(height - h * scale, 0f)
        imageMatrix = Matrix().apply { setScale(scale, scale); postTranslate(dx, dy) }
    }
}
