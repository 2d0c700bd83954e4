/*
 * A SurfaceView that acts as a WebRTC VideoSink. Each incoming frame updates the stored aspect
 * ratio and is passed to an EglRenderer, which draws on this view's surface. onMeasure sizes the
 * view from that ratio. The SurfaceHolder callbacks attach and detach the EGL surface. release()
 * marks the view as dead so that any callbacks posted later do nothing.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView

import java.util.concurrent.CountDownLatch

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class NativeLiveViewerRenderer(
    context: Context,
    sharedContext: EglBase.Context,
    onFirstFrame: () -> Unit,
) : SurfaceView(context), SurfaceHolder.Callback, VideoSink {
    private val renderer = EglRenderer("NativeLiveViewer")
    /**
     * Written on the thread that delivers frames and read during measurement on the UI thread. It
     * keeps the default value until the first frame arrives.
     */
    @Volatile
    private var frameAspect = 1.7777778f
    private var released = false

    init {
        renderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        renderer.setLayoutAspectRatio(0f)
        // WebRTC frame listeners fire only once. With a scale of 0 no bitmap is captured, so this
        // only reports the first frame drawn.
        renderer.addFrameListener({
            post {
                if (!released) onFirstFrame()
            }
        }, 0f)
        holder.addCallback(this)
    }

    override fun onFrame(frame: VideoFrame) {
        // Uses the size after rotation. For example, a 1280x720 frame rotated 90 degrees gives
        // 720/1280 = 0.5625, which triggers a relayout.
        val aspect = frame.rotatedWidth.toFloat() / frame.rotatedHeight.toFloat()
        if (aspect != frameAspect) {
            frameAspect = aspect
            post { requestLayout() }
        }
        renderer.onFrame(frame)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = NativeLiveVideoTransform.size(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec),
            frameAspect
        )
        setMeasuredDimension(size.first, size.second)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!released) renderer.createEglSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Blocks until the render thread has let go of the surface, because it is no longer valid
        // once this callback returns.
        val done = CountDownLatch(1)
        renderer.releaseEglSurface { done.countDown() }
        ThreadUtils.awaitUninterruptibly(done)
    }

    fun release() {
        released = true
        holder.removeCallback(this)
        renderer.release()
    }
}
