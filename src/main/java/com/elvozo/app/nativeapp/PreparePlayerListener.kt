/*
 * Mirrors player state onto the detail activity. Buffering shows the loading view. Readiness hides
 * it and reveals the controller with rewind and fast-forward buttons. Any playback error hides the
 * loading view and shows a short toast.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class PreparePlayerListener(
    private val activity: NativeLearningDetailActivity,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Ready and buffering are checked separately, and other states such as idle or ended leave
        // the loading view as it is.
        if (playbackState == Player.STATE_READY) {
            activity.videoLoading?.visibility = View.GONE
            activity.playerView?.setShowRewindButton(true)
            activity.playerView?.setShowFastForwardButton(true)
            activity.playerView?.showController()
        }
        if (playbackState == Player.STATE_BUFFERING) {
            activity.videoLoading?.visibility = View.VISIBLE
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        activity.videoLoading?.visibility = View.GONE
        Toast.makeText(activity, "视频播放失败，请重试", Toast.LENGTH_SHORT).show()
    }
}
