/*
 * Fits a video frame's aspect ratio inside a portrait viewport.
 */
package com.elvozo.app.nativeapp

import kotlin.math.min
import kotlin.math.roundToInt

internal object NativeLiveVideoTransform {
    /** 竖向视口内按画面比例缩小尺寸；其它情况直接使用视口尺寸。 */
    fun size(viewportWidth: Int, viewportHeight: Int, frameAspect: Float): Pair<Int, Int> {
        // An aspect of zero or less, a landscape or square viewport, or a zero width returns the
        // viewport size unchanged.
        if (frameAspect <= 0f || viewportWidth >= viewportHeight || viewportWidth == 0) {
            return viewportWidth to viewportHeight
        }
        // Each side is capped by the viewport. For 1080x1920 with aspect 16/9, width = min(1080,
        // 3413) = 1080 and height = min(1920, 608) = 608.
        val width = min(viewportWidth, (viewportHeight * frameAspect).roundToInt())
        val height = min(viewportHeight, (viewportWidth / frameAspect).roundToInt())
        return width to height
    }
}
