/*
 * Shows a picked image in a square crop frame, lets the user drag, pinch or use the slider to
 * frame it, and writes the framed part out as a 512×512 PNG whose path goes back to the caller.
 * The image is decoded off the main thread; the view only builds its crop geometry once it has
 * both the bitmap and a real size, whichever comes last. The geometry is the one shared state:
 * touch, buttons and slider change it, drawing reads it, export turns it into a source rectangle,
 * and the saved-state bundle keeps its zoom and center across recreation. The writing flag locks
 * every control while a PNG is produced.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.chat.media.LegacyImageDecoder

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeAvatarCropActivity : Activity() {
    /**
     * SupervisorJob keeps a failed decode or export from cancelling the other job; onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var crop: CropView
    private lateinit var zoom: SeekBar
    private lateinit var done: Button
    private lateinit var notice: TextView
    private var image: Bitmap? = null
    /**
     * Kept until the geometry is first built, since no view size exists yet in onCreate; it is
     * applied once and then cleared.
     */
    private var restored: Bundle? = null
    /**
     * Set for the whole export; cancel, back, touch and zoom all check it so the crop cannot
     * change or the screen close mid-write.
     */
    private var writing = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        restored = state
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        window.decorView.systemUiVisibility = 0
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF17212A.toInt()) }
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(Button(this).apply { text = "取消"; setOnClickListener { if (!writing) finish() } })
        top.addView(TextView(this).apply { text = "调整头像"; textSize = 19f; setTextColor(Color.WHITE); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, dp(56), 1f))
        done = Button(this).apply { text = "使用头像"; isEnabled = false; setOnClickListener { export() } }
        top.addView(done)
        root.addView(top)
        notice = TextView(this).apply { text = "正在读取图片…"; textSize = 14f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(dp(12), dp(8), dp(12), dp(8)) }
        root.addView(notice)
        crop = CropView().apply { contentDescription = "头像裁剪预览，拖动移动，双指缩放" }
        root.addView(crop, LinearLayout.LayoutParams(-1, 0, 1f))
        val tools = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(12)) }
        tools.addView(Button(this).apply { text = "−"; contentDescription = "缩小"; setOnClickListener { crop.changeZoom((crop.geometry?.zoom ?: 1f) - 0.2f) } }, LinearLayout.LayoutParams(dp(56), dp(48)))
        // Progress 0..400 maps to zoom 1 + value/100, so 1..5; e.g. 150 gives 2.5. The fromUser
        // check stops the loop, since changed() sets progress itself.
        zoom = SeekBar(this).apply { max = 400; contentDescription = "头像缩放"; setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) { if (fromUser) crop.changeZoom(1f + value / 100f) }; override fun onStartTrackingTouch(bar: SeekBar) {}; override fun onStopTrackingTouch(bar: SeekBar) {} }) }
        tools.addView(zoom, LinearLayout.LayoutParams(0, dp(48), 1f))
        tools.addView(Button(this).apply { text = "+"; contentDescription = "放大"; setOnClickListener { crop.changeZoom((crop.geometry?.zoom ?: 1f) + 0.2f) } }, LinearLayout.LayoutParams(dp(56), dp(48)))
        tools.addView(Button(this).apply { text = "复位"; setOnClickListener { if (!writing) { crop.geometry?.reset(); crop.changed() } } })
        root.addView(tools)
        setContentView(root)
        // System bar insets become padding so the top buttons and bottom tools sit clear of the
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets -> val bar = insets.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(bar.left, bar.top, bar.right, bar.bottom); insets }
        scope.launch {
            try {
                // Decoding runs on IO; image is set back on the main thread before prepare(),
                // which needs it.
                image = withContext(Dispatchers.IO) {
                    val uri = intent.data ?: throw IllegalStateException("未选择图片")
                    if (Build.VERSION.SDK_INT < 28) {
                        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("无法读取图片")
                        LegacyImageDecoder.bitmap(bytes, 2048)
                    } else ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                        // Caps the longer side at 2048 without upscaling: 4000×3000 gives scale
                        // 0.512 and 2048×1536, while 1000×800 keeps scale 1.
                        val scale = min(1.0, 2048 / max(info.size.width, info.size.height).toDouble())
                        decoder.setTargetSize(max(1, (info.size.width * scale).toInt()), max(1, (info.size.height * scale).toInt()))
                    }
                }
                // May do nothing if the view has no size yet; onSizeChanged then calls prepare()
                // again.
                crop.prepare()
                notice.text = "拖动图片调整位置，双指或下方滑块缩放"
                done.isEnabled = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) { notice.text = "图片读取失败：${error.message ?: "请重新选择图片"}" }
        }
    }

    /**
     * Adds .5 before truncating so the pixel value rounds to nearest.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    private fun export() {
        val source = image ?: return
        val geometry = crop.geometry ?: return
        if (writing) return
        writing = true; done.isEnabled = false; crop.isEnabled = false; zoom.isEnabled = false
        // The geometry's crop square in source-bitmap pixels; mapping a square onto the 512 square
        // with FILL gives one uniform scale.
        val sourceRect = RectF(geometry.sourceX(), geometry.sourceY(), geometry.sourceX() + geometry.sourceSide(), geometry.sourceY() + geometry.sourceSide())
        val avatar = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val matrix = Matrix().apply { setRectToRect(sourceRect, RectF(0f, 0f, 512f, 512f), Matrix.ScaleToFit.FILL) }
        // Rendering happens on the main thread before the coroutine, so the source bitmap is read
        // while still alive; only compression moves to IO.
        Canvas(avatar).drawBitmap(source, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        scope.launch {
            var file: File? = null
            try {
                file = File.createTempFile("profile-avatar-", ".png", cacheDir)
                withContext(Dispatchers.IO) { FileOutputStream(file!!).use { stream -> if (!avatar.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw IllegalStateException("生成头像失败") } }
                setResult(RESULT_OK, Intent().putExtra("avatarFile", file.absolutePath))
                // The caller now owns the file, so it must not be deleted below.
                file = null
                finish()
            } catch (error: CancellationException) { throw error } catch (error: Exception) { notice.text = "头像生成失败：${error.message}" } finally {
                // Always frees the avatar bitmap; file is non-null here only when writing failed,
                // so only a partial file is deleted. Controls are re-enabled even after finish().
                avatar.recycle(); file?.delete(); writing = false; done.isEnabled = true; crop.isEnabled = true; zoom.isEnabled = true
            }
        }
    }

    override fun onSaveInstanceState(saved: Bundle) {
        super.onSaveInstanceState(saved)
        // Restore in prepare() falls back to zoom 1 and center .5, .5 when these keys are absent.
        crop.geometry?.let { saved.putFloat("zoom", it.zoom); saved.putFloat("cx", it.centerX()); saved.putFloat("cy", it.centerY()) }
    }

    /**
     * The scope is cancelled before the bitmap is recycled, so a pending decode or export no
     * longer resumes to use it.
     */
    override fun onDestroy() { scope.cancel(); image?.recycle(); image = null; super.onDestroy() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (!writing) super.onBackPressed() }

    private inner class CropView : View(this@NativeAvatarCropActivity) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val edge = Paint().apply { color = Color.WHITE; strokeWidth = 2f; style = Paint.Style.STROKE }
        var geometry: AvatarCropGeometry? = null; private set
        private var lastX = 0f; private var lastY = 0f; private var span = 0f
        fun prepare() {
            val source = image ?: return
            // Crop square is 90% of the shorter side, e.g. 1080×1600 gives 972.
            val side = min(width, height) * .9f
            if (side <= 0f) return
            // Later size changes only resize the existing geometry; the first build applies the
            // saved state and clears restored.
            geometry?.resize(side) ?: AvatarCropGeometry(source.width.toFloat(), source.height.toFloat(), side).also {
                restored?.let { saved -> it.restore(saved.getFloat("zoom", 1f), saved.getFloat("cx", .5f), saved.getFloat("cy", .5f)) }; restored = null; geometry = it
            }
            changed()
        }
        /**
         * Keeps the slider in step with zoom, e.g. zoom 2.25 gives progress 125, and redraws.
         */
        fun changed() { zoom.progress = (((geometry?.zoom ?: 1f) - 1f) * 100f).toInt(); invalidate() }
        fun changeZoom(value: Float) { if (!writing) { geometry?.zoomAt(value); changed() } }
        /**
         * left() and top() center the crop square in the view; touch points are made relative to
         * them.
         */
        private fun left() = (width - (geometry?.side ?: 0f)) / 2
        private fun top() = (height - (geometry?.side ?: 0f)) / 2
        override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) = prepare()
        override fun onDraw(canvas: Canvas) {
            val source = image ?: return
            val value = geometry ?: return
            // The image is placed at the geometry's offset and scale inside the square and clipped
            // to it, then the white frame is drawn unclipped.
            canvas.save(); canvas.translate(left(), top()); canvas.clipRect(0f, 0f, value.side, value.side)
            canvas.drawBitmap(source, null, RectF(value.x, value.y, value.x + source.width * value.scale, value.y + source.height * value.scale), paint)
            canvas.restore(); canvas.drawRect(left(), top(), left() + value.side, top() + value.side, edge)
        }
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val value = geometry ?: return false
            if (!isEnabled || writing) return false
            // With two fingers the midpoint drives panning and the finger distance drives zoom.
            val dual = event.pointerCount >= 2
            val x = if (dual) (event.getX(0) + event.getX(1)) / 2f else event.x
            val y = if (dual) (event.getY(0) + event.getY(1)) / 2f else event.y
            val distance = if (dual) hypot((event.getX(0) - event.getX(1)).toDouble(), (event.getY(0) - event.getY(1)).toDouble()).toFloat() else 0f
            when (event.actionMasked) {
                // Stops a scrolling parent from taking over the gesture once it starts.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> { lastX = x; lastY = y; span = distance; parent?.requestDisallowInterceptTouchEvent(true) }
                MotionEvent.ACTION_MOVE -> {
                    // Zoom changes by the distance ratio since the last event, e.g. 200 to 300 at
                    // zoom 1.5 gives 2.25, anchored at the previous midpoint.
                    if (dual && span > 0f) value.zoomAt(value.zoom * distance / span, lastX - left(), lastY - top())
                    // Storing the current distance makes each move's ratio relative to the last
                    // one, not to the gesture's start.
                    value.pan(x - lastX, y - lastY); lastX = x; lastY = y; span = distance; changed()
                }
                // Re-anchors on the finger that stays so the next move does not jump; span 0
                // pauses zoom until a new pointer goes down.
                MotionEvent.ACTION_POINTER_UP -> { val active = if (event.actionIndex == 0) 1 else 0; lastX = event.getX(active); lastY = event.getY(active); span = 0f }
                // Calls performClick so accessibility services see the gesture as a click.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { span = 0f; parent?.requestDisallowInterceptTouchEvent(false); performClick() }
            }
            return true
        }
        override fun performClick(): Boolean { super.performClick(); return true }
    }
}
