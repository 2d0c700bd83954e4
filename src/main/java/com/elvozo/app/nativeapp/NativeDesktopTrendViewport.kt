/*
 * Tracks a scroll offset clamped between zero and how far the content overflows the body; call
 * resize first, because both limits start at zero.
 */
package com.elvozo.app.nativeapp

class NativeDesktopTrendViewport {

    var x = 0f; private set
    var y = 0f; private set
    var maxX = 0f; private set
    var maxY = 0f; private set

    fun resize(contentWidth: Float, contentHeight: Float, bodyWidth: Float, bodyHeight: Float) {
        maxX = (contentWidth - bodyWidth).coerceAtLeast(0f)
        maxY = (contentHeight - bodyHeight).coerceAtLeast(0f)
        // Reclamps the current offset, so an x of 50 becomes 20 when maxX shrinks to 20.
        moveTo(x, y)
    }

    fun moveTo(left: Float, top: Float) {
        x = left.coerceIn(0f, maxX)
        y = top.coerceIn(0f, maxY)
    }

    fun moveBy(dx: Float, dy: Float) {
        moveTo(x + dx, y + dy)
    }
}
