/*
 * Scroll view that marks userScrolling on the activity when a touch goes down, and clears it 120
 * ms after release or cancel.
 */
package com.elvozo.app.chat.ui

import android.view.MotionEvent
import android.widget.ScrollView

internal class NativeAiScrollView(private val activity: NativeAiActivity) : ScrollView(activity) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) activity.userScrolling = true
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            postDelayed({ activity.userScrolling = false }, 120)
        }
        return super.dispatchTouchEvent(event)
    }
}
