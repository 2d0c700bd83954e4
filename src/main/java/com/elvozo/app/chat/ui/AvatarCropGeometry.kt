/*
 * Models a square crop window of edge `side` over a `width`×`height` image. The image is scaled so
 * its shorter edge fills the window, multiplied by a zoom of 1 to 5, and offset by `x`,`y`, which
 * is where the image's top-left sits in window space. `pan`, `zoomAt`, `resize` and `restore` all
 * end in `clamp`, so the image keeps covering the window. `centerX`/`centerY` give a normalized
 * center that `restore` reads back.
 */
package com.elvozo.app.chat.ui

import kotlin.math.min

class AvatarCropGeometry(
    val width: Float,
    val height: Float,
    var side: Float
) {
    init {
        require(
            width.isFinite() &&
                height.isFinite() &&
                side.isFinite() &&
                min(width, min(height, side)) > 0f
        )
    }

    var zoom = 1f
        private set

    var x = 0f
        private set

    var y = 0f
        private set

    init {
        reset()
    }

    /**
     * For example, side 200 over a 400×300 image at zoom 1 gives scale 200/300 ≈ 0.667, so the
     * height exactly fills the window.
     */
    val scale get() = side / min(width, height) * zoom

    fun reset() {
        zoom = 1f
        x = (side - width * scale) / 2f
        y = (side - height * scale) / 2f
    }

    private fun clamp() {
        x = x.coerceIn(min(0f, side - width * scale), 0f)
        y = y.coerceIn(min(0f, side - height * scale), 0f)
    }

    fun pan(dx: Float, dy: Float) {
        x += dx
        y += dy
        clamp()
    }

    fun zoomAt(value: Float, px: Float = side / 2f, py: Float = side / 2f) {
        val oldScale = scale
        // This is the image point under (px, py). It is recomputed with the new scale so that
        // point stays fixed on screen while zooming.
        val sourceX = (px - x) / oldScale
        val sourceY = (py - y) / oldScale
        zoom = value.coerceIn(1f, 5f)
        x = px - sourceX * scale
        y = py - sourceY * scale
        clamp()
    }

    fun resize(value: Float) {
        require(value > 0f)
        val ratio = value / side
        side = value
        x *= ratio
        y *= ratio
        clamp()
    }

    fun sourceX() = -x / scale

    fun sourceY() = -y / scale

    fun sourceSide() = side / scale

    fun centerX() = ((side / 2f - x) / scale) / width

    fun centerY() = ((side / 2f - y) / scale) / height

    fun restore(value: Float, cx: Float, cy: Float) {
        zoom = value.coerceIn(1f, 5f)
        x = side / 2f - cx * width * scale
        y = side / 2f - cy * height * scale
        clamp()
    }
}
