/*
 * Requests a playable URL for a product at the chosen quality and loads it into the activity's
 * player, creating that player on first use. The activity owns the player, the current product id,
 * the quality and the quality button, and this task updates all of them once the source is set.
 * Any failure other than cancellation ends in a toast rather than propagating.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class PreparePlayerTask(
    private val quality: String,
    private val activity: NativeLearningDetailActivity,
    private val item: NativeLearningProduct,
    private val startAt: Long?,
    private val autoPlay: Boolean,
) {
    suspend operator fun invoke() {
        try {
            val body = JSONObject().put("kind", "video").put("quality", quality)
            val ticket = activity.api.request("/api/business/marketplace/products/${item.id}/media-ticket", "POST", body).json
            val root = ticket as? JSONObject ?: error("视频地址响应格式错误")
            val value = root.optJSONObject("data") ?: root
            val url = value.optString("url").takeIf { it.isNotBlank() } ?: error("视频地址为空")
            // The network call may outlast the screen, so a finishing activity gets no player
            // created or started.
            if (activity.isFinishing) return
            val player = activity.player ?: ExoPlayer.Builder(activity).build().also {
                it.addListener(PreparePlayerListener(activity))
                activity.player = it
                activity.playerView?.player = it
            }
            activity.playerProductId = item.id
            // An explicit startAt wins; otherwise the position saved for this product is used, and
            // zero or less plays from the beginning.
            val resume = startAt ?: activity.savedPosition(item.id)
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            player.prepare()
            if (resume > 0L) player.seekTo(resume)
            player.playWhenReady = autoPlay
            activity.currentQuality = quality
            activity.qualityButton?.text = if (quality == "sd") "流畅" else "高清"
            activity.startProgressLoop()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            activity.videoLoading?.visibility = View.GONE
            Toast.makeText(activity, error.message ?: "视频加载失败", Toast.LENGTH_LONG).show()
        }
    }
}
