/*
 * Loads AI chat images into list thumbnails and into a full-screen preview dialog with pinch zoom,
 * double-tap zoom and dragging. thumbnail tags the view with the data string, clears it and starts
 * loading in the caller's scope. show builds the dialog's header, image layer and hint, owns a
 * coroutine scope that is cancelled on dismiss, and starts loading the preview into a ZoomImage.
 * ZoomImage keeps one Matrix plus a zoom factor held between 1 and 4 times the fit scale. reset
 * fits the picture to the view, and constrain runs after every gesture to keep the picture
 * centered or its edges inside the view.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.R
import com.elvozo.app.chat.ui.widget.chatWidgetContext
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

internal object NativeAiImagePreview {
    fun thumbnail(view: ImageView, data: String, scope: CoroutineScope, onError: (String) -> Unit) {
        // The tag records which data the view was last asked to show, and clearing the drawable
        // stops an earlier picture staying visible while the new one loads.
        view.tag = data
        view.setImageDrawable(null)
        scope.launch { loadThumbnail(view, data, onError) }
    }

    fun show(page: Activity, data: String) {
        val dialog = Dialog(page)
        // The SupervisorJob stops one failed child from cancelling the others; the scope lives
        // only until the dialog is dismissed.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Rounds to the nearest pixel: at density 3, 16 gives 48.5, which becomes 48.
        fun Int.dp() = (this * page.resources.displayMetrics.density + 0.5f).toInt()
        val overlay = LinearLayout(page).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { AppColors.panel } }
        overlay.addView(LinearLayout(page).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(page).apply {
                text = "图片预览"; textSize = 18f; appTextColor { AppColors.text }
            }, LinearLayout.LayoutParams(0, 56.dp(), 1f).apply { leftMargin = 16.dp() })
            addView(ImageView(page).apply {
                setImageResource(R.drawable.ic_ai_close)
                appImageTint { AppColors.text }
                setPadding(12.dp(), 12.dp(), 12.dp(), 12.dp())
                contentDescription = "关闭图片预览"
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(48.dp(), 48.dp()))
        })
        val imageLayer = FrameLayout(page)
        val picture = ZoomImage(page).apply { contentDescription = "图片预览，可双指缩放" }
        val loading = ProgressBar(page)
        imageLayer.addView(picture, FrameLayout.LayoutParams(-1, -1))
        imageLayer.addView(loading, FrameLayout.LayoutParams(40.dp(), 40.dp(), Gravity.CENTER))
        // Zero height with weight 1 lets the image layer fill the space between header and hint.
        overlay.addView(imageLayer, LinearLayout.LayoutParams(-1, 0, 1f))
        overlay.addView(TextView(page).apply {
            text = "双指缩放，放大后拖动查看"; gravity = Gravity.CENTER; textSize = 14f
            appTextColor { AppColors.muted }; setPadding(12.dp(), 12.dp(), 12.dp(), 12.dp())
        })
        dialog.setContentView(overlay)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The drawable is cleared before the bitmap is recycled so the view never draws a recycled
        // bitmap.
        dialog.setOnDismissListener { scope.cancel(); picture.setImageDrawable(null); picture.picture?.recycle(); picture.picture = null }
        dialog.show()
        // Runs after show so the window exists; the window becomes full screen and draws behind
        // the system bars, and the insets listener below pads the content.
        dialog.window?.apply { setLayout(-1, -1); setDecorFitsSystemWindows(false) }
        // Keep the content clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(overlay) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Asks for insets now so the listener pads the overlay on first layout.
        overlay.requestApplyInsets()
        scope.launch { loadPreview(picture, loading, imageLayer, page, data) }
    }

    // Decoded off the main thread; a view that has since been given other data keeps it.
    private suspend fun loadThumbnail(view: ImageView, data: String, onError: (String) -> Unit) {
        try {
            val bitmap = withContext(Dispatchers.IO) { NativeAiImageStorage.bitmap(data, 480) } ?: error("图片无法显示")
            if (view.tag == data) view.setImageBitmap(bitmap)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (view.tag == data) onError(failure.message ?: "图片无法显示")
        }
    }

    private suspend fun loadPreview(picture: ZoomImage, loading: View, imageLayer: FrameLayout, page: Activity, data: String) {
        try {
            picture.showBitmap(withContext(Dispatchers.IO) { NativeAiImageStorage.bitmap(data, 2048) } ?: error("图片无法显示"))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            imageLayer.addView(TextView(page).apply {
                text = failure.message ?: "图片无法显示"; gravity = Gravity.CENTER; appTextColor { AppColors.muted }
            }, FrameLayout.LayoutParams(-1, -1))
        } finally {
            loading.visibility = View.GONE
        }
    }

    private class ZoomImage(page: Activity) : AppCompatImageView(page.chatWidgetContext()) {
        var picture: Bitmap? = null
        private val transform = Matrix()
        private val scale = ScaleGestureDetector(page, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // For example, zoom 2 with factor 1.5 gives 3 and scales the matrix by 1.5 around
                // the pinch focus; at zoom 4 the clamp gives a ratio of 1, so nothing changes.
                val next = (zoom * detector.scaleFactor).coerceIn(1f, 4f)
                transform.postScale(next / zoom, next / zoom, detector.focusX, detector.focusY)
                zoom = next
                constrain()
                return true
            }
        })
        private val taps = GestureDetector(page, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector go on to recognise a double tap.
            override fun onDown(event: MotionEvent) = true
            override fun onDoubleTap(event: MotionEvent): Boolean {
                // A double tap toggles between the fitted view and 2.5 times zoom centered on the
                // tap point.
                if (zoom > 1f) reset() else {
                    transform.postScale(2.5f, 2.5f, event.x, event.y)
                    zoom = 2.5f
                    constrain()
                }
                return true
            }
        })
        /**
         * Zoom is relative to the fit scale set in reset, not to the bitmap's pixel size.
         */
        private var zoom = 1f
        private var lastX = 0f
        private var lastY = 0f

        init {
            // MATRIX scale type makes the view draw through imageMatrix, so transform alone
            // controls placement.
            scaleType = ScaleType.MATRIX
            isClickable = true
        }

        fun showBitmap(value: Bitmap) {
            picture = value
            // DENSITY_NONE keeps the bitmap at its pixel size so only the matrix scales it.
            value.density = Bitmap.DENSITY_NONE
            setImageBitmap(value)
            // Posting defers the fit until layout; if the size is still zero then, onSizeChanged
            // calls reset once the size is known.
            post { reset() }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); reset() }

        // Fits the whole picture centered in the view
        private fun reset() {
            val value = picture ?: return
            if (width == 0 || height == 0) return
            zoom = 1f
            // A 1000x2000 view and a 500x500 bitmap give base 2, a 1000x1000 picture and a
            // vertical offset of 500.
            val base = minOf(width.toFloat() / value.width, height.toFloat() / value.height)
            transform.setScale(base, base)
            transform.postTranslate((width - value.width * base) / 2f, (height - value.height * base) / 2f)
            imageMatrix = transform
        }

        // Centers the picture along an axis where it is smaller than the view, otherwise keeps its edges from leaving the view
        private fun constrain() {
            val value = picture ?: return
            val rect = RectF(0f, 0f, value.width.toFloat(), value.height.toFloat())
            transform.mapRect(rect)
            // With a view width of 1000 and a mapped picture spanning 50 to 2050, the picture is
            // wider than the view and its left edge is inside it, so x is -50.
            val x = if (rect.width() <= width) (width - rect.width()) / 2f - rect.left
                else if (rect.left > 0f) -rect.left else if (rect.right < width) width - rect.right else 0f
            val y = if (rect.height() <= height) (height - rect.height()) / 2f - rect.top
                else if (rect.top > 0f) -rect.top else if (rect.bottom < height) height - rect.bottom else 0f
            transform.postTranslate(x, y)
            imageMatrix = transform
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Both detectors see every event before this method handles the action itself.
            scale.onTouchEvent(event)
            taps.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> Unit
                // Dragging only applies when zoomed and not during a pinch; ACTION_DOWN falls
                // through to record the start position.
                MotionEvent.ACTION_MOVE -> if (!scale.isInProgress && zoom > 1f) {
                    transform.postTranslate(event.x - lastX, event.y - lastY)
                    constrain()
                }
                // performClick reports the release as a click to click listeners and
                // accessibility; like the other unhandled actions, it returns without updating the
                // last position.
                MotionEvent.ACTION_UP -> {
                    performClick()
                    return true
                }
                // When a finger lifts, the last position moves to a finger that stays down.
                MotionEvent.ACTION_POINTER_UP -> {
                    val keep = if (event.actionIndex == 0) 1 else 0
                    lastX = event.getX(keep)
                    lastY = event.getY(keep)
                    return true
                }
                else -> return true
            }
            lastX = event.x
            lastY = event.y
            return true
        }

        override fun performClick(): Boolean {
            return super.performClick()
        }
    }
}
