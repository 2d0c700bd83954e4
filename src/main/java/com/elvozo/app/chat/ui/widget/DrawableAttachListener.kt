/*
 * Keeps an image drawable running only while its view is attached, starting it through
 * ChatImageDrawable on attach and stopping it on detach.
 */
package com.elvozo.app.chat.ui.widget

import android.graphics.drawable.Drawable
import android.view.View

import com.elvozo.app.chat.media.ChatImageDrawable

internal class DrawableAttachListener(
    private val drawable: Drawable,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = ChatImageDrawable.start(drawable)
    override fun onViewDetachedFromWindow(v: View) = ChatImageDrawable.stop(drawable)
}
