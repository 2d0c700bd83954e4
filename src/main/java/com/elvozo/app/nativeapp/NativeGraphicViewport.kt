/*
 * Maps content coordinates to the screen as content × scale + pan. fit picks the largest scale
 * that shows the whole content and centres it. zoom rescales around a focus point. Both end in
 * clamp, which rejects a non-positive or non-finite scale and bounds each axis independently.
 */
package com.elvozo.app.nativeapp

import kotlin.math.min

internal object NativeGraphicViewport {
    fun fit(
        content: NativeGraphicViewportRect,
        viewport: NativeGraphicViewportRect,
    ): NativeGraphicViewportState {
        // The smaller ratio keeps both axes inside the viewport: content 200×100 in a 400×400
        // viewport gives min(2, 4) = 2.
        val scale = min(viewport.width / content.width, viewport.height / content.height)
        return clamp(
            content,
            viewport,
            scale,
            viewport.left + viewport.width / 2f - (content.left + content.width / 2f) * scale,
            viewport.top + viewport.height / 2f - (content.top + content.height / 2f) * scale,
        )
    }

    fun clamp(
        content: NativeGraphicViewportRect,
        viewport: NativeGraphicViewportRect,
        scale: Float,
        panX: Float,
        panY: Float,
    ): NativeGraphicViewportState {
        require(scale > 0f && scale.isFinite()) { "图形缩放必须为正数" }
        return NativeGraphicViewportState(
            scale = scale,
            panX = clampAxis(scale, content.left, content.right, viewport.left, viewport.right, panX),
            panY = clampAxis(scale, content.top, content.bottom, viewport.top, viewport.bottom, panY),
        )
    }

    fun zoom(
        content: NativeGraphicViewportRect,
        viewport: NativeGraphicViewportRect,
        current: NativeGraphicViewportState,
        factor: Float,
        minScale: Float,
        maxScale: Float,
        focusX: Float,
        focusY: Float,
    ): NativeGraphicViewportState {
        // coerceIn throws if minScale exceeds maxScale. The division below relies on current.scale
        // being positive, which holds for any state produced by clamp.
        val scale = (current.scale * factor).coerceIn(minScale, maxScale)
        val ratio = scale / current.scale
        // The content point under the focus stays put before clamping: scale 1, pan 0, factor 2
        // and focus 100 give pan -100, and 100 × 2 - 100 = 100.
        return clamp(
            content,
            viewport,
            scale,
            focusX - (focusX - current.panX) * ratio,
            focusY - (focusY - current.panY) * ratio,
        )
    }

    // Centers content that fits in the viewport; otherwise keeps the viewport fully covered.
    private fun clampAxis(
        scale: Float,
        contentStart: Float,
        contentEnd: Float,
        viewportStart: Float,
        viewportEnd: Float,
        pan: Float,
    ): Float {
        val contentSize = (contentEnd - contentStart) * scale
        val viewportSize = viewportEnd - viewportStart
        // Content 0..100 at scale 1 in viewport 0..150 gives pan 25, leaving 25 units on each
        // side.
        return if (contentSize <= viewportSize) {
            viewportStart + (viewportSize - contentSize) / 2f - contentStart * scale
        } else {
            // Content 0..100 at scale 2 in viewport 0..150 allows pan only within [-50, 0].
            pan.coerceIn(viewportEnd - contentEnd * scale, viewportStart - contentStart * scale)
        }
    }
}
