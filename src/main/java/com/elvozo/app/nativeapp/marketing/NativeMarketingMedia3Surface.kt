/*
 * Shows one video preview as a stack of layers: a text fallback card, a Media3 PlayerView, a cover
 * image, a spinner, an error panel with retry, and play and fullscreen buttons. bind resets the
 * surface for a new item and starts loading the cover. The first play tap asks a caller-supplied
 * callback for a local file, and startPlayer then plays that file with ExoPlayer. The identity and
 * released fields let posted callbacks drop results that arrive after a rebind or a detach. The
 * surface owns the file it was handed and deletes it whenever playback is released, replaced or
 * fails.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import java.io.File
import kotlin.Result

/**
 * Children are added in the init block in drawing order, so each later view sits on top of the
 * earlier ones.
 */
class NativeMarketingMedia3Surface(context: Context) : FrameLayout(context) {
    private val fallback = LinearLayout(context)
    private val poster = NativeMarketingCoverImageView(context)
    /**
     * Public so callers can reach the PlayerView directly; its player is set only by startPlayer
     * and cleared by releasePlayback and showError.
     */
    val playerView = PlayerView(context)
    private val loading = ProgressBar(context)
    private val statusPanel = LinearLayout(context)
    private val status: TextView = NativeMarketingTaskUi.body(context, "", false)
    /**
     * Retry runs the same request path as the first play tap.
     */
    private val retry: Button = NativeMarketingTaskUi.button(context, "重试", true) { loadVideo() }
    private val play = mediaButton("播放视频", "playSmall") { togglePlayback() }
    /**
     * Playback is paused before the fullscreen callback runs, so this surface stops playing when
     * fullscreen opens.
     */
    private val fullscreen = mediaButton("全屏播放视频", "fullscreen") {
        pause()
        openFullscreen?.invoke()
    }

    private var player: ExoPlayer? = null
    /**
     * True from the start of loadVideo until the player reaches STATE_READY or an error is shown;
     * togglePlayback ignores taps while it is set.
     */
    private var requesting = false
    /**
     * Set on detach so that callbacks still in flight delete their file and leave the UI
     * untouched.
     */
    private var released = false
    /**
     * Decides whether the cover or the text fallback is shown whenever playback is torn down.
     */
    private var realCoverLoaded = false
    /**
     * The downloaded video this surface owns; a non-null value is what lets togglePlayback play or
     * pause instead of loading.
     */
    private var ownedFile: File? = null
    /**
     * Compared inside posted callbacks to detect that the surface was rebound to another item in
     * the meantime.
     */
    private var identity = ""
    private var title = ""
    private var requestVideo: ((onSuccess: (File) -> Unit, onError: (String) -> Unit) -> Unit)? = null
    private var openFullscreen: (() -> Unit)? = null
    private var onActivate: (() -> Unit)? = null

    init {
        background = NativeMarketingTaskUi.surface(
            context,
            0xFF050807.toInt(),
            NativeProfessionalMarketingStyle.colors.border,
            8
        )
        // Clips child views such as the video and cover to the background's outline.
        clipToOutline = true

        // Fallback is shown until a real cover has loaded.
        fallback.orientation = LinearLayout.VERTICAL
        fallback.gravity = Gravity.CENTER
        fallback.setPadding(dp(14), dp(18), dp(14), dp(18))
        fallback.background = NativeMarketingTaskUi.surface(
            context,
            0xFF23151C.toInt(),
            NativeProfessionalMarketingStyle.colors.accent,
            8
        )
        // Fallback is added first and so sits lowest; the cover is added above the player, so it
        // hides the player until the first frame renders.
        addView(fallback, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        playerView.visibility = View.INVISIBLE
        playerView.useController = true
        playerView.controllerAutoShow = true
        playerView.controllerShowTimeoutMs = 2_000
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        // Keeps the last rendered frame on screen when the player is reset, instead of blanking
        // the view.
        playerView.setKeepContentOnPlayerReset(true)
        playerView.contentDescription = "视频播放区"
        addView(playerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        poster.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        loading.visibility = View.GONE
        loading.contentDescription = "正在加载视频"
        addView(loading, LayoutParams(dp(48), dp(48), Gravity.CENTER))

        statusPanel.visibility = View.GONE
        statusPanel.orientation = LinearLayout.VERTICAL
        statusPanel.gravity = Gravity.CENTER
        statusPanel.setPadding(dp(14), dp(12), dp(14), dp(12))
        statusPanel.background = NativeMarketingTaskUi.surface(
            context,
            0xEE141416.toInt(),
            NativeProfessionalMarketingStyle.colors.border,
            8
        )
        status.gravity = Gravity.CENTER
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        statusPanel.addView(
            status,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        statusPanel.addView(
            retry,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(10)
            }
        )
        addView(
            statusPanel,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                marginStart = dp(14)
                marginEnd = dp(14)
            }
        )

        addView(play, LayoutParams(dp(52), dp(52), Gravity.CENTER))
        addView(
            fullscreen,
            LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(8)
                marginEnd = dp(8)
            }
        )

        // Fullscreen follows the controller when it appears, but is hidden only while playing, so
        // a paused video keeps the button visible.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) {
                fullscreen.visibility = View.VISIBLE
            } else if (player?.isPlaying == true) {
                fullscreen.visibility = View.GONE
            }
        })
    }

    fun bind(
        identity: String,
        title: String,
        fallbackLabel: String,
        posterDescription: String,
        playerDescription: String,
        playDescription: String,
        fullscreenDescription: String,
        posterLoader: (ImageView, (Result<Unit>) -> Unit) -> Unit,
        requestVideo: (onSuccess: (File) -> Unit, onError: (String) -> Unit) -> Unit,
        openFullscreen: () -> Unit,
        onActivate: () -> Unit = {}
    ) {
        // showPoster is false because cover and fallback visibility for the new item are set just
        // below.
        releasePlayback(showPoster = false)
        // Cleared so the new cover callback is not dropped when bind runs on a surface that was
        // detached earlier.
        released = false
        this.identity = identity
        this.title = title
        this.requestVideo = requestVideo
        this.openFullscreen = openFullscreen
        this.onActivate = onActivate
        realCoverLoaded = false

        // The fallback card is rebuilt on every bind so it never shows the previous item's label
        // or title.
        fallback.removeAllViews()
        fallback.visibility = View.VISIBLE
        fallback.addView(
            NativeMarketingTaskUi.body(context, fallbackLabel, false).apply {
                gravity = Gravity.CENTER
                setTextColor(NativeProfessionalMarketingStyle.colors.accent)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        fallback.addView(
            NativeMarketingTaskUi.title(context, title, 15f).apply {
                gravity = Gravity.CENTER
                maxLines = 3
                setPadding(0, dp(8), 0, 0)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        fallback.contentDescription = "$fallbackLabel：$title"

        poster.setImageDrawable(null)
        poster.visibility = View.VISIBLE
        poster.contentDescription = posterDescription
        playerView.contentDescription = playerDescription
        loading.contentDescription = "正在加载$title"
        play.contentDescription = playDescription
        fullscreen.contentDescription = fullscreenDescription
        play.visibility = View.VISIBLE
        play.isEnabled = true
        fullscreen.visibility = View.VISIBLE
        statusPanel.visibility = View.GONE
        loading.visibility = View.GONE
        playerView.visibility = View.INVISIBLE

        // The cover result is posted and ignored if the surface was released or rebound meanwhile.
        // For example, bind A then bind B before A's cover arrives: A's callback sees identity B
        // and returns, so A's result never changes B's views.
        posterLoader(poster) { result ->
            post {
                if (released || this.identity != identity) return@post
                realCoverLoaded = result.isSuccess
                fallback.visibility = if (realCoverLoaded) View.GONE else View.VISIBLE
                poster.visibility = if (realCoverLoaded) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Any pending request is abandoned by clearing requesting; the in-flight file is not deleted
     * here. That file is deleted on arrival when released is set, requesting was cleared, or the
     * identity changed.
     */
    fun releasePlayback(showPoster: Boolean = true) {
        requesting = false
        // The player is detached from the view before release, so the view never holds a released
        // player.
        playerView.player = null
        player?.release()
        player = null
        // Deleting the owned file means the next play tap has to request the video again.
        ownedFile?.delete()
        ownedFile = null
        playerView.visibility = View.INVISIBLE
        loading.visibility = View.GONE
        statusPanel.visibility = View.GONE
        play.visibility = View.VISIBLE
        play.isEnabled = true
        fullscreen.visibility = View.VISIBLE
        if (showPoster) {
            fallback.visibility = if (realCoverLoaded) View.GONE else View.VISIBLE
            poster.visibility = if (realCoverLoaded) View.VISIBLE else View.GONE
        }
    }

    fun pause() {
        player?.pause()
    }

    /**
     * Returns false when no player exists.
     */
    fun isPlaying(): Boolean = player?.isPlaying == true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reattaching re-enables the callbacks; playback itself is not restored, because detaching
        // released it.
        released = false
    }

    override fun onDetachedFromWindow() {
        // The flag is set before releasing, so requests still in flight delete their files when
        // they return.
        released = true
        releasePlayback()
        super.onDetachedFromWindow()
    }

    /**
     * Has three outcomes: no file yet starts loading; playing pauses and shows the controls;
     * otherwise playback resumes and the activate callback is notified.
     */
    private fun togglePlayback() {
        if (requesting) return
        if (ownedFile == null) {
            loadVideo()
            return
        }
        if (player?.isPlaying == true) {
            player?.pause()
            playerView.showController()
            return
        }
        onActivate?.invoke()
        player?.play()
        playerView.hideController()
    }

    private fun loadVideo() {
        // Without a request callback (before any bind) the tap does nothing.
        val request = requestVideo ?: return
        // The identity is captured now so the callbacks can tell whether the surface was rebound
        // while the request ran.
        val currentIdentity = identity
        requesting = true
        onActivate?.invoke()
        play.isEnabled = false
        play.visibility = View.GONE
        statusPanel.visibility = View.GONE
        loading.visibility = View.VISIBLE
        request(
            { file ->
                post {
                    // A stale file is deleted at once because nothing else will take ownership of
                    // it.
                    if (released || !requesting || identity != currentIdentity) {
                        file.delete()
                    } else if (file.isFile && file.length() > 0) {
                        ownedFile?.delete()
                        ownedFile = file
                        startPlayer(file)
                    } else {
                        file.delete()
                        showError("视频文件无效，请重试")
                    }
                }
            },
            { message ->
                post {
                    // Stale errors are dropped without touching the UI.
                    if (!released && identity == currentIdentity) showError(message)
                }
            }
        )
    }

    /**
     * Any earlier player is released first, so at most one ExoPlayer exists per surface.
     */
    private fun startPlayer(file: File) {
        player?.release()
        val exoPlayer = ExoPlayer.Builder(context).build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> loading.visibility = View.VISIBLE
                    Player.STATE_READY -> {
                        // requesting is cleared only here or in showError, so taps stay blocked
                        // through prepare and the first buffering.
                        requesting = false
                        loading.visibility = View.GONE
                        statusPanel.visibility = View.GONE
                        play.isEnabled = true
                        if (exoPlayer.isPlaying) {
                            playerView.hideController()
                            fullscreen.visibility = View.GONE
                        } else {
                            playerView.showController()
                            fullscreen.visibility = View.VISIBLE
                        }
                    }
                    Player.STATE_ENDED -> {
                        playerView.showController()
                        fullscreen.visibility = View.VISIBLE
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    playerView.hideController()
                    fullscreen.visibility = View.GONE
                } else {
                    playerView.showController()
                    fullscreen.visibility = View.VISIBLE
                }
            }

            // Hiding the cover here reveals the player only once there is an actual frame to show.
            override fun onRenderedFirstFrame() {
                poster.visibility = View.GONE
                play.visibility = View.GONE
                if (exoPlayer.isPlaying) fullscreen.visibility = View.GONE
            }

            // Any playback error tears down the player and file and shows the retry panel.
            override fun onPlayerError(error: PlaybackException) {
                showError("视频无法播放，请重试")
            }
        })

        player = exoPlayer
        playerView.player = exoPlayer
        // The fallback is hidden right away, while the cover stays on top until the first frame
        // arrives.
        fallback.visibility = View.GONE
        playerView.visibility = View.VISIBLE
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        exoPlayer.prepare()
        // Playback starts on its own as soon as preparation finishes.
        exoPlayer.playWhenReady = true
        playerView.hideController()
        fullscreen.visibility = View.GONE
    }

    /**
     * Performs the same teardown as releasePlayback, but also hides play and fullscreen, leaving
     * retry as the only control. A blank message is replaced by a generic one.
     */
    private fun showError(message: String) {
        requesting = false
        playerView.player = null
        player?.release()
        player = null
        ownedFile?.delete()
        ownedFile = null
        loading.visibility = View.GONE
        playerView.visibility = View.INVISIBLE
        fallback.visibility = if (realCoverLoaded) View.GONE else View.VISIBLE
        poster.visibility = if (realCoverLoaded) View.VISIBLE else View.GONE
        play.visibility = View.GONE
        play.isEnabled = true
        fullscreen.visibility = View.GONE
        status.text = message.ifBlank { "视频加载失败，请重试" }
        statusPanel.visibility = View.VISIBLE
        retry.contentDescription = "重试加载$title"
    }

    /**
     * Builds a round-cornered translucent icon button with a ripple; the ripple's null mask makes
     * the content drawable bound the ripple.
     */
    private fun mediaButton(description: String, icon: String, action: () -> Unit): ImageButton =
        ImageButton(context).apply {
            contentDescription = description
            setImageDrawable(NativeMarketingIcon(icon, Color.WHITE, dp(20)))
            scaleType = ImageView.ScaleType.CENTER
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                NativeMarketingTaskUi.surface(context, 0x99000000.toInt(), 0x55FFFFFF, 24),
                null
            )
            setOnClickListener { action() }
        }

    /**
     * Converts dp to pixels through the shared task UI helper.
     */
    private fun dp(value: Int): Int = NativeMarketingTaskUi.dp(context, value)
}
