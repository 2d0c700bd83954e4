/*
 * Loads a profile avatar on the IO dispatcher and shows it in the frame. A locally selected file
 * is preferred. Otherwise the URL is checked against the allowed forms and downloaded, then
 * decoded at a reduced size. The bitmap is added as a full-frame ImageView. Any failure other than
 * cancellation is shown through the activity. Both the view and the error are skipped if the frame
 * has been detached meanwhile.
 */
package com.elvozo.app.chat.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import com.elvozo.app.chat.net.ServerConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvatarLoader(
    private val frame: FrameLayout,
    private val activity: NativeMemberProfileActivity,
    private val selected: File?,
    private val url: String?
) {
    suspend fun load() {
        try {
            val bitmap = withContext(Dispatchers.IO) {
                // When a file is selected, its bitmap returns from withContext at once; if
                // decoding it fails, this throws into the error path instead of falling back to
                // the URL.
                selected?.let {
                    BitmapFactory.decodeFile(it.absolutePath) ?: error("头像预览读取失败")
                }?.let { return@withContext it }
                val uri = Uri.parse(url)
                val authority = uri.encodedAuthority
                // Accepts https URLs with a host, server-relative paths, or URLs on the configured origin.
                require(
                    (uri.scheme == "https" && !authority.isNullOrBlank()) || (url!!.startsWith("/") && !url.startsWith("//")) ||
                    uri.scheme + "://" + uri.encodedAuthority == ServerConfig.origin(activity)
                ) { "头像地址不属于当前服务器" }
                activity.graph.api.download(url!!).use { response ->
                    if (!response.isSuccessful) error("头像加载失败（${response.code}）")
                    val body = response.body?.bytes() ?: error("头像内容为空")
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This first pass only reads the image's width and height into bounds, so the
                    // real decode below can pick a sample size.
                    BitmapFactory.decodeByteArray(body, 0, body.size, bounds)
                    // Halve the sample size until the longer side is at most 512 px.
                    var sampleSize = 1
                    // For example, 1500x900 gives 1500, then 750, then 375, so the sample size
                    // ends at 4.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 512) sampleSize *= 2
                    BitmapFactory.decodeByteArray(
                        body,
                        0,
                        body.size,
                        BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    ) ?: error("头像格式不可读取")
                }
            }
            // The frame may have been detached while the load was suspended, so nothing is added
            // to a view that is gone.
            if (frame.isAttachedToWindow) {
                // LayoutParams(-1, -1) means MATCH_PARENT on both axes, so CENTER_CROP fills the
                // frame and crops the overflow.
                frame.addView(
                    ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setImageBitmap(bitmap)
                        contentDescription = "头像"
                    },
                    FrameLayout.LayoutParams(-1, -1)
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled load ends quietly instead of being shown as
            // an error.
            throw error
        } catch (error: Exception) {
            if (frame.isAttachedToWindow) activity.showError(error.message ?: "头像加载失败")
        }
    }
}
