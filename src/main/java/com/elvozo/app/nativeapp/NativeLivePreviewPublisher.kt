/*
 * Samples WebRTC video frames into small JPEG stills and uploads them to this room's preview path.
 * onFrame takes a frame only when enabled, when the interval has passed and when no other frame is
 * still being processed; frames that fail these checks are dropped. A taken frame is retained and
 * handed to a coroutine. That coroutine runs encode on the Default dispatcher and then POSTs the
 * bytes through the API client. The pending flag is cleared when the coroutine ends, which lets
 * the next frame through.
 */
package com.elvozo.app.nativeapp

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.YuvHelper

internal class NativeLivePreviewPublisher(
    private val scope: CoroutineScope,
    private val api: NativeApiClient,
    private val roomId: Long,
) : VideoSink {
    /**
     * Set by compareAndSet in onFrame and cleared in the coroutine's finally block, so at most one
     * frame is encoded or uploaded at a time.
     */
    private val pending = AtomicBoolean(false)
    @Volatile
    private var lastCapture = 0L
    /**
     * Read and written only inside the launched coroutines; it keeps repeated failures from
     * logging again until a success resets it.
     */
    private var failed = false

    /**
     * Checked again after encoding, so turning it off while a frame is encoding skips that upload.
     */
    @Volatile
    var enabled = false

    override fun onFrame(frame: VideoFrame) {
        val now = SystemClock.elapsedRealtime()
        // The compareAndSet comes last, so a skipped frame never sets pending. With a 700 ms
        // interval, frames at 0, 300 and 700 ms yield captures at 0 and 700, and the one at 700
        // only if the first upload has finished.
        if (!enabled || now - lastCapture < LIVE_PREVIEW_INTERVAL_MS || !pending.compareAndSet(false, true)) return
        lastCapture = now
        // Retained so the buffer outlives onFrame's return; the finally block releases it exactly
        // once.
        frame.retain()
        // UNDISPATCHED runs on the calling thread until withContext moves encoding to
        // Dispatchers.Default.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val payload = withContext(Dispatchers.Default) { encode(frame) }
                if (enabled) {
                    val path = livePreviewPath(roomId)
                    api.requestBinary(
                        path,
                        "POST",
                        payload.toRequestBody(JPEG),
                    )
                }
                // Also reached when the upload was skipped because enabled turned false.
                failed = false
            } catch (exception: CancellationException) {
                // Rethrown so that cancellation is not logged as an upload failure; the finally
                // block still releases the frame and the flag.
                throw exception
            } catch (exception: Exception) {
                // 连续失败时只记录第一次警告。
                if (!failed) {
                    Log.w("NativeLivePreview", "直播预览上传失败", exception)
                }
                failed = true
            } finally {
                frame.release()
                pending.set(false)
            }
        }
    }

    private fun encode(frame: VideoFrame): ByteArray {
        val source = frame.buffer
        // Scales the long side to at most 360 and never enlarges. For 1280x720 the ratio is
        // 0.28125, which gives 360x202 after rounding half of each side and doubling it, so both
        // sides stay even for 4:2:0 chroma.
        val ratio = min(1.0, 360.0 / max(source.width, source.height))
        val targetWidth = ((source.width * ratio / 2.0).roundToInt() * 2)
            .coerceAtLeast(2)
        val targetHeight = ((source.height * ratio / 2.0).roundToInt() * 2)
            .coerceAtLeast(2)
        val scaled = source.cropAndScale(
            0,
            0,
            source.width,
            source.height,
            targetWidth,
            targetHeight,
        )
        try {
            // A null result throws IllegalStateException, which onFrame catches as an upload
            // failure.
            val planes = checkNotNull(scaled.toI420()) { "直播预览帧转换失败" }
            try {
                val ySize = targetWidth * targetHeight
                val chromaSize = ySize / 4
                // The Y plane plus two quarter-size chroma planes; rotation keeps the byte count
                // unchanged.
                val rotated = ByteBuffer.allocateDirect(ySize + chromaSize * 2)
                YuvHelper.I420Rotate(
                    planes.dataY,
                    planes.strideY,
                    planes.dataU,
                    planes.strideU,
                    planes.dataV,
                    planes.strideV,
                    rotated,
                    targetWidth,
                    targetHeight,
                    frame.rotation,
                )
                val bytes = ByteArray(rotated.capacity())
                // The rotated buffer holds Y, then U, then V; the Y plane is copied unchanged.
                rotated.get(bytes, 0, ySize)
                // I420 的 U、V 平面交错写成 NV21 的 VU 平面。
                var inputOffset = ySize + chromaSize
                var outputOffset = ySize
                // For sample i, the V byte at ySize+chromaSize+i is written first, then the U byte
                // at ySize+i.
                repeat(chromaSize) {
                    bytes[outputOffset] = rotated[inputOffset++]
                    bytes[outputOffset + 1] = rotated[ySize + it]
                    outputOffset += 2
                }
                // A rotation of 90 or 270 swaps the sides, so 360x202 becomes 202x360.
                val outputWidth = if (frame.rotation % 180 == 0) targetWidth else targetHeight
                val outputHeight = if (frame.rotation % 180 == 0) targetHeight else targetWidth
                val image = YuvImage(
                    bytes,
                    ImageFormat.NV21,
                    outputWidth,
                    outputHeight,
                    null,
                )
                // JPEG quality 55; check throws if compression reports failure.
                return ByteArrayOutputStream().use { output ->
                    check(
                        image.compressToJpeg(
                            Rect(0, 0, outputWidth, outputHeight),
                            55,
                            output,
                        ),
                    )
                    output.toByteArray()
                }
            } finally {
                // Planes are released before the scaled buffer, in the reverse order of creation.
                planes.release()
            }
        } finally {
            scaled.release()
        }
    }

    private companion object {
        private val JPEG = "image/jpeg".toMediaType()
    }
}
