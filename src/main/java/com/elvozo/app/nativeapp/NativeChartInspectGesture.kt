/*
 * Arbitrates touches on a chart view between crosshair inspection, horizontal panning, pinch
 * scaling, double-tap toggling and long-press menus. The owning view forwards every event to
 * touch, which resets the per-gesture flags on each first down, passes the event to the scale
 * callback and then to the GestureDetector. The detector's listener reads those same flags, so
 * each gesture can trigger at most one kind of action. Parent interception is claimed while the
 * chart owns a gesture and released on up, cancel or cancel().
 */
package com.elvozo.app.nativeapp

import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/** 十字光标、缩放与平移手势的确定性仲裁。 */
internal class NativeChartInspectGesture(
    private val view: View,
    private val inspecting: () -> Boolean,
    private val hit: (Float, Float) -> Boolean,
    private val select: (Float, Float) -> Unit,
    private val toggle: (Float, Float) -> Unit,
    private val menu: (Float, Float) -> Unit,
    private val startPan: () -> Unit,
    private val pan: (Float) -> Unit,
    private val scale: (MotionEvent) -> Unit,
) {
    /**
     * Set by any part of the second tap and kept until the next down; it blocks long press, scroll
     * and scaling for the rest of that gesture.
     */
    private var doubleTap = false
    /**
     * Once the menu has opened, later movement in the same gesture neither pans nor moves the
     * crosshair.
     */
    private var longPress = false
    /**
     * A second finger hands the gesture to scaling and suppresses long press and scroll until the
     * next down.
     */
    private var multiplePointers = false
    /**
     * Whether the first down landed inside the plot according to hit; scroll, long press and
     * scaling all require it.
     */
    private var validStart = false

    private val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean {
			// 返回true才能让手势识别器持续跟踪避免二次轻触事件遗漏
			return true
		}

        // 单次轻触只读取当前绘图区数据。
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            // performClick runs for every confirmed single tap, whether or not it selected
            // anything.
            if (inspecting() && hit(event.x, event.y)) select(event.x, event.y)
            view.performClick()
            return true
        }

        // This is called for the down, moves and up of the second tap; the flag is set on all of
        // them, but toggle fires only on the down, once per double tap.
        override fun onDoubleTapEvent(event: MotionEvent): Boolean {
            doubleTap = true
            if (event.actionMasked == MotionEvent.ACTION_DOWN && hit(event.x, event.y)) {
                toggle(event.x, event.y)
            }
            return true
        }

        override fun onLongPress(event: MotionEvent) {
            if (!validStart || multiplePointers || doubleTap) return
            longPress = true
            menu(event.x, event.y)
        }

        override fun onScroll(start: MotionEvent?, current: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Any blocking flag turns the drag into a no-op but still consumes it.
            if (!validStart || multiplePointers || doubleTap || longPress || start == null) return true
            // In inspect mode a drag moves the crosshair in any direction, so the parent must not
            // take over vertical moves.
            if (inspecting()) {
                view.parent?.requestDisallowInterceptTouchEvent(true)
                if (hit(current.x, current.y)) select(current.x, current.y)
            } else {
                // Direction comes from total displacement since the down, not per-event distance:
                // dx 30, dy 10 pans by 30, while dx 10, dy 30 lets the parent scroll. pan gets the
                // offset from the origin recorded by startPan.
                val horizontal = current.x - start.x
                if (abs(horizontal) > abs(current.y - start.y)) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    pan(horizontal)
                } else {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            return true
        }
    })

    /** 返回 true 表示该事件已由图表容器终结。 */
    fun touch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                multiplePointers = false; doubleTap = false; longPress = false
                // startPan runs on every down so that pan offsets are measured from this gesture's
                // starting point.
                validStart = hit(event.x, event.y); startPan()
                if (inspecting()) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                multiplePointers = true
                // Any multi-touch is kept by the chart for scaling, even when the first touch
                // started outside the plot.
                view.parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        // Scaling sees every event of a valid gesture, including down and up, and runs before the
        // detector so the detector cannot swallow it.
        if (!inspecting() && !doubleTap && validStart) scale(event)
        detector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            view.parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Always returns true, so the chart consumes every event it receives.
        return true
    }

    /** 合成取消会同步结束两个识别器，避免旧手势带入下一次交互。 */
    fun cancel() {
        val time = SystemClock.uptimeMillis()
        // A synthetic cancel at 0,0 with the current time ends any tracking the detector and the
        // scaler still hold.
        val canceled = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        try {
            detector.onTouchEvent(canceled)
            // The scaler is fed only when not inspecting, matching the condition in touch.
            if (!inspecting()) scale(canceled)
        } finally {
            // Recycling happens in finally so that the obtained event returns to the pool even if
            // a callback throws.
            canceled.recycle()
        }
        // With validStart cleared, leftover detector callbacks cannot pan or open the menu before
        // the next down.
        validStart = false
        view.parent?.requestDisallowInterceptTouchEvent(false)
    }
}
