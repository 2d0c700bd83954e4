/*
 * Sizes and rounds media bubbles: mediaBubbleSize chooses the bounds and leaves the sizing to
 * ChatMediaSize.bubble, while clipMediaCorners clips the view to rounded corners.
 */
package com.elvozo.app.chat.ui.adapter

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import com.elvozo.app.chat.media.ChatMediaSize
import com.elvozo.app.chat.ui.ChatUi

// Bubble size for media of the given dimensions, bounded by the parent's size when it is laid out,
// otherwise by the screen's.
private fun View.mediaBubbleSize(width: Int, height: Int): Pair<Int, Int> {
    val metrics = resources.displayMetrics
    val parent = parent as? View
    // A parent that is not yet laid out reports a width of 0, so the screen width is used instead;
    // height is handled the same way.
    val maxW = parent?.width?.takeIf { it > 0 } ?: metrics.widthPixels
    val maxH = parent?.height?.takeIf { it > 0 } ?: metrics.heightPixels
    return ChatMediaSize.bubble(width, height, maxW, maxH, metrics.density)
}

private fun View.clipMediaCorners() {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, ChatUi.dp(6))
        }
    }
    clipToOutline = true
}
