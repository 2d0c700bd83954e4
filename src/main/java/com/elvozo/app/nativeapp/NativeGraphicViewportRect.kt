/*
 * Edge-based rectangle. The init block rejects zero, negative or NaN width or height, including
 * inverted edges.
 */
package com.elvozo.app.nativeapp

internal data class NativeGraphicViewportRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    init {
        require(width > 0f && height > 0f) { "图形视口必须为正尺寸" }
    }

    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
