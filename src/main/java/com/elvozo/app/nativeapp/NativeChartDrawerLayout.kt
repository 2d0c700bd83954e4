/*
 * Implements a bottom drawer whose visible height (the extent) slides between a peek height and a
 * maximum. The peek height is the handle plus the bottom inset. The maximum comes from measuring
 * the children against the parent height minus 8 dp. onInterceptTouchEvent decides whether a
 * vertical drag belongs to the drawer or to the nested scrollContent, onTouchEvent moves the
 * extent while dragging, and settle or animateTo snap it on release. Every position change goes
 * through requestLayout, and onMeasure then recomputes the maximum and fits the extent into it.
 * Callers watch progress through onExtentChanged, final positions through onSettled, and the start
 * and end of drags through onDragStateChanged.
 */
package com.elvozo.app.nativeapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs
import kotlin.math.roundToInt

internal class NativeChartDrawerLayout(context: Context) : LinearLayout(context) {

    /**
     * Smallest extent: the 24 dp handle plus the bottom padding from bottomInset; every clamp
     * below uses it as the lower bound.
     */
    fun peekHeight(): Int = dp(HANDLE_HEIGHT_DP) + bottomInset
    /**
     * Tallest extent, set only in onMeasure from the children's measured height capped by the
     * available height; it stays 0 until the first measure.
     */
    private var maximum = 0
    /**
     * Current height in pixels, which onMeasure forces with EXACTLY; drags, animations, locking
     * and setOpenFraction change it.
     */
    private var extent = 0
    /**
     * A fraction requested before there is room to open; onMeasure applies it when the maximum
     * changes and then clears it.
     */
    private var desiredFraction: Float? = null
    var pinnedHeader: View? = null
    var scrollContent: ScrollView? = null
    var locked = false
        set(value) {
            if (field == value) return
            field = value
            if (!value) return
            // Locking cancels any animation or gesture in progress, snaps straight to the peek
            // height and reports that as settled.
            stopAnimation(); desiredFraction = null; if (dragging) onDragStateChanged?.invoke(false); dragging = false; expandOnRelease = false
            extent = peekHeight(); requestLayout(); dispatchExtent(); dispatchSettled()
        }
    var canDragExpand = true
    var onSettled: ((Float) -> Unit)? = null
    var onDragStateChanged: ((Boolean) -> Unit)? = null
    var onExpandRequested: (() -> Unit)? = null
    var onExtentChanged: ((Float) -> Unit)? = null
    var bottomInset: Int = 0
        set(value) {
            val v = value.coerceAtLeast(0)
            if (field == v) return
            field = v
            // Bottom padding keeps content above the inset; because peekHeight includes the inset,
            // the closed height grows with it.
            setPadding(0, 0, 0, v)
            requestLayout()
        }
    val heightCap: Int get() = maximum
    val isExpanded: Boolean get() = isOpen
    /**
     * One pixel of tolerance, so rounding in positionFor or the animator does not make a closed
     * drawer count as open.
     */
    val isOpen: Boolean get() = extent > peekHeight() + 1
    val openFraction: Float
        get() {
            val range = maximum - peekHeight()
            if (range <= 0) {
                return 0f
            }
            // Example: peek 100, maximum 500 and extent 300 give (300 - 100) / 400 = 0.5.
            return ((extent - peekHeight()).toFloat() / range).coerceIn(0f, 1f)
        }
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * A fling needs at least 350 dp per second, even where the system minimum is lower.
     */
    private val flingSpeed = maxOf(ViewConfiguration.get(context).scaledMinimumFlingVelocity, dp(350))
    private var velocity: VelocityTracker? = null
    private var dragging = false
    /**
     * True when the gesture began on the handle or the pinned header, which may drag the drawer
     * even while the content is scrolled.
     */
    private var headerGesture = false
    private var expandOnRelease = false
    private var animator: ValueAnimator? = null
    private var animating = false
    /**
     * Set by contentChanged, so the next measure during an animation re-measures the children
     * instead of reusing maximum.
     */
    private var contentDirty = false
    private var downX = 0f
    private var downY = 0f
    private var startExtent = 0
    /**
     * Last open state written into contentDescription, so the description changes only when the
     * state flips.
     */
    private var reportedOpen = false

    init {
        orientation = VERTICAL
        clipChildren = true
        clipToPadding = true
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun contentChanged() { contentDirty = true; requestLayout() }

    fun setOpenFraction(fraction: Float, animate: Boolean = true) {
        // While locked, every request becomes 0, which keeps the drawer closed.
        desiredFraction = if (locked) 0f else fraction.coerceIn(0f, 1f)
        // Until layout has found room to open, the request waits in desiredFraction for onMeasure
        // to apply it.
        if (maximum <= peekHeight()) {
            requestLayout()
            return
        }
        val target = positionFor(desiredFraction!!)
        if (animate && extent != target) {
            animateTo(target)
            return
        }
        // On the immediate path the pending fraction is cleared, because it has just been applied.
        stopAnimation(); extent = target; requestLayout(); dispatchExtent(); dispatchSettled(); desiredFraction = null
    }

    fun open(animate: Boolean = true) {
        setOpenFraction(1f, animate)
    }

    fun close(animate: Boolean = true) {
        setOpenFraction(0f, animate)
    }

    fun installDragHandle(handle: View) {
        handle.isClickable = true
        handle.setOnClickListener {
            if (locked) return@setOnClickListener
            // A tap toggles between fully closed and fully open, with animation.
            if (isOpen) close() else open()
        }
    }

    /**
     * Example: peek 100, maximum 500 and fraction 0.25 give 200. The upper bound never drops below
     * the peek height, even when maximum is smaller.
     */
    private fun positionFor(fraction: Float): Int = (peekHeight() + (maximum - peekHeight()) * fraction)
        .roundToInt()
        .coerceIn(peekHeight(), maxOf(maximum, peekHeight()))

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // 8 dp of the offered height is held back, and the cap never falls below the peek height.
        val available = MeasureSpec.getSize(heightSpec) - dp(8)
        val cap = available.coerceAtLeast(peekHeight())
        // During a drag, or an animation with no content change, the children are not re-measured
        // and the last maximum is reused, so the frequent relayouts stay cheap.
        val measured = if (dragging || (animating && !contentDirty)) maximum else {
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
            contentDirty = false
            measuredHeight
        }
        val candidate = measured.coerceIn(peekHeight(), cap)
        val changedMaximum = candidate != maximum
        if (changedMaximum) {
            val previousMaximum = maximum
            // Being within 2 dp of the old maximum counts as fully open, so an open drawer follows
            // a new maximum.
            val wasExpanded = previousMaximum > 0 && extent >= previousMaximum - dp(2)
            maximum = candidate
            val fraction = desiredFraction
            // A pending fraction wins. Otherwise the first measure starts closed, a fully open
            // drawer stays open, and any other extent is clamped into the new range.
            extent = when {
                fraction != null -> positionFor(fraction)
                previousMaximum == 0 -> peekHeight()
                wasExpanded -> maximum
                else -> extent.coerceIn(peekHeight(), maxOf(maximum, peekHeight()))
            }
            if (fraction != null) {
                desiredFraction = null
            }
            // Any animation toward a position from the old range is dropped.
            stopAnimation()
        }
        // The children are laid out in exactly the extent, which is what makes the drawer appear
        // to slide.
        super.onMeasure(
            widthSpec,
            MeasureSpec.makeMeasureSpec(extent.coerceIn(peekHeight(), maxOf(maximum, peekHeight())), MeasureSpec.EXACTLY),
        )
        // Extent listeners hear about every measure; settled listeners hear only when the range
        // changed.
        dispatchExtent()
        if (changedMaximum) {
            dispatchSettled()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (
            event.actionMasked == MotionEvent.ACTION_MOVE &&
            !dragging &&
            !headerGesture &&
            event.rawY > downY &&
            scrollContent?.canScrollVertically(-1) == true
        ) {
            // While the content can still scroll up, keep moving the baseline so a
            // later drawer drag starts where the content reached its top.
            downY = event.rawY
            startExtent = extent
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (locked) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX; downY = event.rawY; startExtent = extent
                // A local y inside the handle strip or the pinned header marks a header gesture.
                headerGesture = event.y <= dp(HANDLE_HEIGHT_DP) + (pinnedHeader?.height ?: 0)
                dragging = false
                expandOnRelease = false
                velocity?.recycle()
                velocity = VelocityTracker.obtain().also { it.addMovement(event) }
            }

            MotionEvent.ACTION_MOVE -> {
                velocity?.addMovement(event)
                val dy = downY - event.rawY
                // Only a mostly vertical move beyond touch slop can be claimed; dy is positive
                // when the finger moves up, which is toward opening.
                if (abs(dy) > slop && abs(dy) > abs(downX - event.rawX)) {
                    if (!canDragExpand && !isOpen && headerGesture && dy > 0f) {
                        // Drag-expanding is disabled; ask for expansion when the finger lifts.
                        expandOnRelease = true
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                    // A drag on the body may move the drawer only when the content cannot scroll
                    // further up, and only in a direction that still has room.
                    val contentAtTop = scrollContent?.canScrollVertically(-1) != true
                    if ((headerGesture || contentAtTop) && ((dy > 0f && extent < maximum) || (dy < 0f && extent > peekHeight()))) {
                        // With drag-expanding off, a closed drawer leaves drags on the body alone.
                        if (!canDragExpand && !isOpen && !headerGesture) {
                            return dragging
                        }
                        // Claiming the drag cancels any animation and pending fraction, and stops
                        // ancestors from taking over the gesture.
                        stopAnimation(); desiredFraction = null; dragging = true; onDragStateChanged?.invoke(true)
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocity?.recycle()
                velocity = null
            }
        }
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (locked) return false
        velocity?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // When this view took the down event itself, moves skip onInterceptTouchEvent, so
                // the drag is claimed here instead.
                if (!dragging) onInterceptTouchEvent(event)
                if (dragging) {
                    // The extent follows the finger from the baseline. Example: startExtent 200
                    // and a finger moved up 50 px give 250, clamped to the range.
                    extent = (startExtent + downY - event.rawY).roundToInt().coerceIn(peekHeight(), maximum); requestLayout()
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                        // A cancelled drag returns to where it started instead of settling.
                        animateTo(startExtent)
                    } else {
                        settle()
                    }
                } else if (expandOnRelease && event.actionMasked == MotionEvent.ACTION_UP) {
                    expandOnRelease = false
                    onExpandRequested?.invoke()
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // Taps that were neither drags nor expand requests are reported as clicks.
                    performClick()
                }
                val wasDragging = dragging
                dragging = false
                expandOnRelease = false
                if (wasDragging) onDragStateChanged?.invoke(false)
                velocity?.recycle()
                velocity = null
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    private fun settle() {
        // Velocity is in pixels per second; a positive y velocity means a downward fling, which
        // closes the drawer.
        velocity?.computeCurrentVelocity(1000)
        val speed = velocity?.yVelocity ?: 0f
        val range = (maximum - peekHeight()).coerceAtLeast(1)
        val target = when {
            speed > flingSpeed -> peekHeight()
            speed < -flingSpeed -> maximum
            // Without a fling, the lowest quarter of the range snaps closed and the top 8 dp snaps
            // open; anywhere else the drawer stays where it was released. Example: with peek 100
            // and maximum 500, below 200 closes.
            extent < peekHeight() + range * 0.25f -> peekHeight()
            extent > maximum - dp(8) -> maximum
            else -> extent
        }
        // When no movement is needed, the listeners are notified directly, since no animation end
        // will do it.
        if (target != extent) animateTo(target) else { dispatchExtent(); dispatchSettled() }
    }

    private fun animateTo(target: Int) {
        stopAnimation()
        animating = true
        // Each frame writes the extent and requests layout; onMeasure then reuses maximum because
        // animating is set.
        animator = ValueAnimator.ofInt(extent, target).apply {
            duration = 200
            addUpdateListener { extent = it.animatedValue as Int; requestLayout() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animating = false; desiredFraction = null; dispatchExtent(); dispatchSettled()
                }
            })
            start()
        }
    }

    private fun stopAnimation() {
        // Listeners are removed first, so cancel does not run onAnimationEnd and report a settle.
        animator?.removeAllListeners()
        animator?.cancel(); animator = null; animating = false
    }

    /**
     * Reports the fraction on every call, and rewrites the accessibility description only when the
     * open state flips.
     */
    private fun dispatchExtent() {
        onExtentChanged?.invoke(openFraction)
        val open = isOpen
        if (open != reportedOpen) {
            reportedOpen = open
            contentDescription = "图表参数与快捷指标抽屉，" + if (open) "展开" else "收起"
        }
    }

    private fun dispatchSettled() = onSettled?.invoke(openFraction)

    /**
     * Detaching cancels the animator and frees the velocity tracker.
     */
    override fun onDetachedFromWindow() { stopAnimation(); velocity?.recycle(); velocity = null; super.onDetachedFromWindow() }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    companion object {
        const val HANDLE_HEIGHT_DP = 24
    }
}
