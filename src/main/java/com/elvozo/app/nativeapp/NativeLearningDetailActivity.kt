/*
 * Shows one learning product, either an article or a video course, in a screen whose views are
 * built entirely in code, with a fixed header, a scrolling body and a bottom action bar. onCreate
 * builds the view tree once, then either renders a bundled article or fetches the product from the
 * server, and render() rebuilds the body from that product. Video items get an ExoPlayer that is
 * reused across quality changes, whose position is saved to shared preferences every few seconds
 * and on pause, and whose stage view is moved between the body and a fullscreen overlay. Coin
 * balance, favorite state, related items and cover images all load in separate coroutines on one
 * main-thread scope that onDestroy cancels.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.elvozo.app.R
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Expects the product id under EXTRA_ID in the launching intent; the companion intent() builder
 * puts it there.
 */
class NativeLearningDetailActivity : Activity() {
    /**
     * Main.immediate lets coroutines touch views directly after suspending calls, and
     * SupervisorJob keeps one failed child from cancelling the others; every job started here ends
     * when onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy, so the client is created on the first request rather than during construction.
     */
    internal val api by lazy { NativeApiClient(this) }
    /**
     * Held so that a new load, prepare or progress loop can cancel the previous one before
     * starting.
     */
    private var loadJob: Job? = null
    private var prepareJob: Job? = null
    private var progressJob: Job? = null

    private lateinit var root: LinearLayout
    private lateinit var header: FrameLayout
    private lateinit var title: TextView
    private lateinit var body: LinearLayout
    private lateinit var actionBar: LinearLayout
    private var actionButton: Button? = null
    /**
     * Set either from the bundled article or by load(); exitFullscreen reads it to decide whether
     * the action bar should come back.
     */
    private var product: NativeLearningProduct? = null
    /**
     * Stays null until refreshCoinBalance succeeds; confirmPurchase treats null as unknown and
     * still offers the unlock.
     */
    private var coinBalance: Int? = null
    /**
     * Null means the item is not in the favorites; a server id of zero or less is also stored as
     * null.
     */
    private var favoriteId: Long? = null
    /**
     * Either "hd" or "sd"; changes only after preparePlayer has loaded the new stream.
     */
    internal var currentQuality = "hd"
    private var fullscreen = false
    /**
     * Stage height captured when entering fullscreen, so exiting can restore the same size.
     */
    private var normalPlayerHeight = 0
    private var fullscreenOverlay: FrameLayout? = null
    private var fullscreenButton: TextView? = null
    private var favoriteButton: TextView? = null
    private var videoStage: FrameLayout? = null
    internal var playerView: PlayerView? = null
    internal var player: ExoPlayer? = null
    /**
     * Id of the product whose media is in the player; saveProgress writes under this id and skips
     * while it is zero.
     */
    internal var playerProductId = 0L
    internal var qualityButton: TextView? = null
    internal var videoLoading: ProgressBar? = null

    /**
     * Reads 0 when the extra is missing, which onCreate rejects.
     */
    private val productId: Long get() = intent.getLongExtra(EXTRA_ID, 0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must exist first, because render and showError write into body.
        buildUi()
        // Runs in parallel with the product fetch, so the balance is usually ready by the time the
        // unlock dialog opens.
        refreshCoinBalance()
        // Negative ids refer to articles bundled with the app.
        if (productId < 0L) {
            val article = NativeLearningLocalArticles.find(this, productId)
            if (article == null) showError("文章不存在") else {
                product = article
                render(article)
            }
            return
        }
        if (productId == 0L) {
            showError("课程编号无效")
            return
        }
        // Positive ids are fetched from the server.
        load()
    }

    /**
     * While fullscreen, back leaves fullscreen instead of closing the screen.
     */
    override fun onBackPressed() {
        if (fullscreen) {
            exitFullscreen()
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        // Saving comes before pausing so the current position is stored even if the process is
        // later killed.
        saveProgress()
        player?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Jobs are cancelled before the scope itself, then the orientation and system bars are
        // restored if the screen is destroyed while fullscreen.
        loadJob?.cancel()
        prepareJob?.cancel()
        progressJob?.cancel()
        if (fullscreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            WindowInsetsControllerCompat(window, root).show(WindowInsetsCompat.Type.systemBars())
        }
        scope.cancel()
        // The view is detached before the player is released so it never holds a released player.
        playerView?.player = null
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Root is a vertical column of header, scrolling body and bottom action bar; the action bar
     * starts hidden until render decides it is needed.
     */
    private fun buildUi() {
        // Edge-to-edge drawing; the insets listener below adds the padding that keeps content
        // clear of the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
        }
        header = FrameLayout(this).apply {
            appBackgroundColor { AppColors.panel }
            elevation = dp(2).toFloat()
        }
        header.addView(
            ImageButton(this).apply {
                setImageResource(R.drawable.ic_chat_back)
                appImageTint { AppColors.text }
                appBackgroundColor { Color.TRANSPARENT }
                contentDescription = "返回"
                setPadding(dp(10), dp(10), dp(10), dp(10))
                setOnClickListener { finish() }
            },
            FrameLayout.LayoutParams(dp(48), dp(56), Gravity.CENTER_VERTICAL or Gravity.START),
        )
        title = TextView(this).apply {
            text = "学习详情"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            appTextColor { AppColors.text }
            maxLines = 1
        }
        header.addView(
            title,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(56),
            ).apply {
                // Side margins equal to the back button width keep the title centred on the
                // screen, not in the leftover space.
                leftMargin = dp(48)
                rightMargin = dp(48)
            },
        )
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(28))
        }
        root.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
        // The scroll view gets zero height with weight 1, so it fills whatever the header and
        // action bar leave.
        root.addView(
            ScrollView(this).apply {
                clipToPadding = false
                appBackgroundColor { AppColors.page }
                addView(
                    body,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        actionBar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            appBackgroundColor { AppColors.panel }
            elevation = dp(6).toFloat()
            visibility = View.GONE
        }
        actionButton = Button(this).apply {
            minHeight = dp(46)
            appControlTheme()
        }
        actionBar.addView(actionButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)))
        root.addView(actionBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // The header grows by the status bar height and the root gets bottom padding for the
        // navigation bar; for example a 24 dp status bar makes the header 80 dp tall with the
        // title still in the lower 56 dp.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            header.setPadding(0, systemBars.top, 0, 0)
            header.layoutParams = (header.layoutParams as LinearLayout.LayoutParams).apply {
                height = dp(56) + systemBars.top
            }
            root.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }
        val insetsController = WindowCompat.getInsetsController(window, root)
        // Dark bar icons are requested only when the app theme is not dark.
        val light = !AppTheme.colors(this).mode.isDark
        insetsController.isAppearanceLightStatusBars = light
        insetsController.isAppearanceLightNavigationBars = light
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Replaces the body with a spinner, fetches the product, then renders it or shows a retryable
     * error; a cancelled previous load never reaches render.
     */
    private fun load() {
        loadJob?.cancel()
        actionBar.visibility = View.GONE
        body.removeAllViews()
        body.addView(
            ProgressBar(this).apply {
                isIndeterminate = true
                contentDescription = "正在读取学习内容"
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72)),
        )
        loadJob = scope.launch {
            try {
                val response = api.request("/api/business/marketplace/products/$productId")
                // Stored before rendering so later handlers such as exitFullscreen see the same
                // product.
                product = NativeLearningData.detail(response.json)
                render(product!!)
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                // Server-reported errors show their own message; other failures show their message
                // or a fallback text.
                showError(error.error.message)
            } catch (error: Exception) {
                showError(error.message ?: "学习内容读取失败")
            }
        }
    }

    /**
     * Rebuilds the whole body for one product; the order of additions matters because
     * exitFullscreen puts the video stage back at index 0.
     */
    private fun render(item: NativeLearningProduct) {
        title.text = if (item.productType == "article") "文章详情" else "课程详情"
        body.removeAllViews()
        actionBar.visibility = View.GONE
        // Locked means the item is for sale and not yet bought; for example canPurchase true with
        // purchased false hides the player and the article text, while an item with canPurchase
        // false is never locked.
        val locked = item.canPurchase && !item.purchased
        // Only an unlocked video with a media URL gets a live player, and it is added first so it
        // sits at the top of the body.
        if (item.productType == "video_course" && !locked && item.mediaUrl != null) {
            addVideoSurface(item)
        }
        body.addView(
            TextView(this).apply {
                text = if (item.productType == "article") "技术文章" else "视频课程"
                textSize = 12f
                appTextColor { AppColors.accent }
                // Top padding only for videos, to separate the label from the player or poster
                // above it.
                setPadding(0, if (item.productType == "video_course") dp(14) else 0, 0, 0)
            },
        )
        body.addView(TextView(this).apply {
            text = item.title
            textSize = 21f
            typeface = Typeface.DEFAULT_BOLD
            appTextColor { AppColors.text }
            setPadding(0, dp(7), 0, 0)
        })
        if (!item.summary.isBlank()) {
            body.addView(TextView(this).apply {
                text = item.summary
                textSize = 14f
                appTextColor { AppColors.muted }
                setPadding(0, dp(8), 0, 0)
            })
        }
        body.addView(TextView(this).apply {
            // A price of zero or less reads as free; the date prefers updatedAt and falls back to
            // createdAt when that is blank.
            text = (if (item.priceCoins > 0) "${item.priceCoins} 彩币" else "免费") + " · " + date(item.updatedAt.ifBlank { item.createdAt })
            textSize = 12f
            appTextColor { AppColors.muted }
            setPadding(0, dp(8), 0, dp(10))
        })
        body.addView(courseActions(item))
        if (item.productType == "video_course") {
            // A poster stands in for the player when the video is locked or has no media URL.
            if (locked || item.mediaUrl == null) addVideoPoster(item, locked)
            // The introduction is skipped when it is blank or merely repeats the title once both
            // are trimmed.
            if (!item.content.isBlank() && item.content.trim() != item.title.trim()) {
                addSectionTitle("课程介绍")
                addArticle(item.content)
            }
        } else {
            item.coverUrl?.let { addCover(it, dp(150)) }
            // Articles show the locked notice both when locked and when their content is empty.
            if (locked || item.content.isBlank()) addLockedState(item) else addArticle(item.content)
        }
        // Related items arrive later and are appended to the end of whatever the body holds then.
        addRelated(item)

        // Locked items get an unlock button and playable videos a play button; any other item
        // keeps the action bar hidden.
        if (locked) {
            actionButton?.apply {
                text = "解锁 ${item.priceCoins} 彩币"
                setOnClickListener { confirmPurchase(item) }
            }
            actionBar.visibility = View.VISIBLE
        } else if (item.productType == "video_course" && item.mediaUrl != null) {
            actionButton?.apply {
                text = if (item.purchased) "继续学习" else "开始学习"
                setOnClickListener { player?.play() }
            }
            actionBar.visibility = View.VISIBLE
        }
    }

    private fun addSectionTitle(value: String) {
        body.addView(
            TextView(this).apply {
                text = value
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                appTextColor { AppColors.text }
                setPadding(0, dp(20), 0, dp(8))
            },
        )
    }

    /**
     * Asks for up to eight products of the same type, drops the current one and keeps six; any
     * failure is swallowed, so the section simply does not appear.
     */
    private fun addRelated(item: NativeLearningProduct) {
        scope.launch {
            runCatching {
                val type = item.productType
                val response = api.request("/api/business/marketplace/products?type=$type&size=8")
                val related = NativeLearningData.page(response.json).products.filter { it.id != item.id }.take(6)
                // No section is added when nothing remains or the screen is already finishing.
                if (related.isEmpty() || isFinishing) return@runCatching
                addSectionTitle(if (item.productType == "video_course") "更多课程" else "更多文章")
                val row = LinearLayout(this@NativeLearningDetailActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    related.forEach { product ->
                        val card = relatedCard(product)
                        addView(card, LinearLayout.LayoutParams(dp(132), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            marginEnd = dp(10)
                        })
                    }
                }
                body.addView(
                    HorizontalScrollView(this@NativeLearningDetailActivity).apply {
                        isHorizontalScrollBarEnabled = false
                        addView(row)
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = dp(8) },
                )
            }
        }
    }

    /**
     * Builds a fixed-width card; tapping it opens another detail screen for that product on top of
     * this one.
     */
    private fun relatedCard(product: NativeLearningProduct): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(6), dp(6), dp(6))
        appBackground { rounded(AppColors.panel, AppColors.border, 10) }
        isClickable = true
        isFocusable = true
        contentDescription = product.title
        setOnClickListener { startActivity(Companion.intent(this@NativeLearningDetailActivity, product.id)) }
        val cover = FrameLayout(context).apply {
            // The coloured background shows until the cover bitmap arrives, and stays if loading
            // fails.
            appBackground { rounded(Color.rgb(28, 52, 59), 0, 8) }
        }
        product.coverUrl?.let { cardCover ->
            scope.launch {
                withContext(Dispatchers.IO) { loadBitmap(cardCover) }?.let { bitmap ->
                    if (!isFinishing) cover.addView(
                        ImageView(this@NativeLearningDetailActivity).apply {
                            setImageBitmap(bitmap)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        },
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        ),
                    )
                }
            }
        }
        addView(cover, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(74)))
        addView(TextView(context).apply {
            text = product.title
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            appTextColor { AppColors.text }
            setPadding(0, dp(7), 0, 0)
        })
        addView(TextView(context).apply {
            text = if (product.priceCoins > 0) "${product.priceCoins} 彩币" else "免费"
            textSize = 11f
            appTextColor { AppColors.accent }
            setPadding(0, dp(4), 0, 0)
        })
    }

    // 16:9 frame sized from the shorter screen edge, plus room for the controls.
    private fun playerHeight(): Int {
        val configuration = resources.configuration
        // The short edge has a floor of 320 dp; for a 360 dp wide phone this gives 360, usable
        // width 328, a 16:9 height of (2952 + 8) / 16 = 185, plus 20 for a total of 205 dp.
        val shortEdge = min(configuration.screenWidthDp, configuration.screenHeightDp).coerceAtLeast(320)
        // 32 dp matches the body's 16 dp padding on each side.
        val usableWidth = shortEdge - 32
        // Adding 8 before dividing by 16 rounds to the nearest whole dp instead of down.
        return dp((usableWidth * 9 + 8) / 16 + 20)
    }

    /**
     * Uses the same height as the live player so locked and unplayable videos keep the same
     * layout; the centred label differs between the locked case and the no-video case.
     */
    private fun addVideoPoster(item: NativeLearningProduct, locked: Boolean) {
        val poster = FrameLayout(this).apply {
            appBackground { rounded(Color.BLACK, 0, 10) }
            contentDescription = if (locked) "购买后观看" else "视频封面"
        }
        item.coverUrl?.let { cover ->
            scope.launch {
                withContext(Dispatchers.IO) { loadBitmap(cover) }?.let { bitmap ->
                    if (!isFinishing) poster.addView(
                        ImageView(this@NativeLearningDetailActivity).apply {
                            setImageBitmap(bitmap)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        },
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        ),
                    )
                }
            }
        }
        poster.addView(
            TextView(this).apply {
                text = if (locked) "🔒 购买后观看" else "▶ 暂无视频"
                textSize = 15f
                gravity = Gravity.CENTER
                appTextColor { Color.WHITE }
                appBackground { rounded(Color.argb(150, 0, 0, 0), 0, 18) }
                setPadding(dp(16), dp(9), dp(16), dp(9))
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        body.addView(
            poster,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                playerHeight(),
            ).apply { bottomMargin = dp(14) },
        )
    }

    /**
     * The image view is added at once with a placeholder background and filled in when the
     * download finishes; a failed download leaves the placeholder.
     */
    private fun addCover(url: String, height: Int) {
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            appBackground { rounded(Color.rgb(28, 52, 59), 0, 10) }
            contentDescription = "课程封面"
        }
        body.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height).apply {
            bottomMargin = dp(12)
        })
        scope.launch {
            withContext(Dispatchers.IO) { loadBitmap(url) }?.let { bitmap -> if (!isFinishing) image.setImageBitmap(bitmap) }
        }
    }

    /**
     * The stage frame holds the player view and a spinner, and both are stored in fields because
     * fullscreen moves the stage out of the body and back.
     */
    private fun addVideoSurface(item: NativeLearningProduct) {
        val stage = FrameLayout(this).apply {
            appBackground { rounded(Color.BLACK, 0, 10) }
        }
        val surface = PlayerView(this).apply {
            contentDescription = "视频播放区"
            useController = true
            controllerAutoShow = true
            controllerShowTimeoutMs = 5000
            setShowPreviousButton(false)
            setShowNextButton(false)
            setShowRewindButton(true)
            setShowFastForwardButton(true)
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            setKeepContentOnPlayerReset(true)
        }
        playerView = surface
        videoStage = stage
        stage.addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val loading = ProgressBar(this).apply {
            contentDescription = "正在加载视频"
        }
        videoLoading = loading
        stage.addView(loading, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
        body.addView(stage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, playerHeight()).apply { bottomMargin = dp(8) })
        // Asks for another layout pass on the next frame, after the view is attached.
        surface.post { surface.requestLayout() }
        // Quality and fullscreen controls sit just below the stage.
        body.addView(playerActions(item), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32)).apply { bottomMargin = dp(8) })
        // Prepares without autoplay; playback starts from the action button or the player's own
        // controls.
        preparePlayer(item, currentQuality, false)
    }

    /**
     * Right-aligned row; the button references are kept so their labels can change later.
     */
    private fun playerActions(item: NativeLearningProduct): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        qualityButton = controlButton(this, "高清", 64) { qualityDialog(item) }
        fullscreenButton = controlButton(this, "全屏", 64) { toggleFullscreen() }
    }

    /**
     * Builds the favorite and share buttons; loadFavorite then sets the favorite label from the
     * server.
     */
    private fun courseActions(item: NativeLearningProduct): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, 0, 0, dp(10))
        favoriteButton = controlButton(this, "收藏", 72) { toggleFavorite(item) }
        controlButton(this, "分享", 72) { share(item) }
        loadFavorite(item)
    }

    /**
     * Adds the button to the given row and also returns it, so callers can keep a reference for
     * later label changes.
     */
    private fun controlButton(parent: LinearLayout, label: String, widthDp: Int, action: () -> Unit): TextView {
        val button = TextView(this).apply {
            text = label
            textSize = 11f
            gravity = Gravity.CENTER
            appTextColor { AppColors.text }
            appBackground { rounded(AppColors.field, AppColors.border, 8) }
            isClickable = true
            isFocusable = true
            contentDescription = label
            setOnClickListener { action() }
        }
        parent.addView(button, LinearLayout.LayoutParams(dp(widthDp), dp(30)).apply { marginEnd = dp(6) })
        return button
    }

    /**
     * Reuses the existing player and creates one only on the first call, attaching it to the view;
     * each call replaces the media item and restarts the progress loop.
     */
    private fun preparePlayer(item: NativeLearningProduct, quality: String, autoPlay: Boolean, startAt: Long? = null) {
        // Cancelling first means only the latest quality choice ends up applied.
        prepareJob?.cancel()
        videoLoading?.visibility = View.VISIBLE
        prepareJob = scope.launch { PreparePlayerTask(quality, this@NativeLearningDetailActivity, item, startAt, autoPlay)() }
    }

    /**
     * Does nothing when no player has been created yet.
     */
    private fun togglePlay() {
        val activePlayer = player ?: return
        if (activePlayer.isPlaying) activePlayer.pause() else activePlayer.play()
    }

    /**
     * Offers five fixed speeds labelled like "1.5x"; picking one applies it to the current player
     * if there is one.
     */
    private fun speedDialog() {
        val values = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
        AlertDialog.Builder(this)
            .setTitle("播放倍速")
            .setItems(values.map { "${it}x" }.toTypedArray()) { _, index -> player?.setPlaybackSpeed(values[index]) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Choosing the current quality does nothing; otherwise position and playing state are captured
     * before the player is re-prepared.
     */
    private fun qualityDialog(item: NativeLearningProduct) {
        val labels = arrayOf("高清", "流畅")
        val values = arrayOf("hd", "sd")
        AlertDialog.Builder(this)
            .setTitle("清晰度")
            .setItems(labels) { _, index ->
                val next = values[index]
                if (next == currentQuality) return@setItems
                val position = player?.currentPosition ?: 0L
                val wasPlaying = player?.isPlaying == true
                // Progress is saved before switching so a failed switch still leaves the last
                // position stored.
                saveProgress()
                preparePlayer(item, next, wasPlaying, position)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Saves every five seconds until cancelled by the next prepare or by onDestroy; the first save
     * happens five seconds after start.
     */
    internal fun startProgressLoop() {
        progressJob?.cancel()
        progressJob = scope.launch {
            while (true) {
                delay(5_000)
                saveProgress()
            }
        }
    }

    /**
     * Moves the stage out of the body into a black overlay added to the root, hides the header and
     * action bar, locks to sensor landscape and hides the system bars.
     */
    private fun toggleFullscreen() {
        if (fullscreen) exitFullscreen() else {
            val stage = videoStage ?: return
            // Uses the measured height when the stage has been laid out, otherwise the computed
            // player height.
            normalPlayerHeight = stage.height.takeIf { it > 0 } ?: playerHeight()
            val overlay = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
            val exit = TextView(this).apply {
                text = "退出全屏"
                textSize = 13f
                gravity = Gravity.CENTER
                appTextColor { Color.WHITE }
                appBackground { rounded(Color.argb(150, 0, 0, 0), 0, 16) }
                setPadding(dp(14), dp(8), dp(14), dp(8))
                setOnClickListener { exitFullscreen() }
            }
            // The stage must leave the body first, because a view can have only one parent.
            body.removeView(stage)
            overlay.addView(stage, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            overlay.addView(exit, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                topMargin = dp(18)
                marginEnd = dp(18)
            })
            root.addView(overlay, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            fullscreenOverlay = overlay
            fullscreen = true
            header.visibility = View.GONE
            actionBar.visibility = View.GONE
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowInsetsControllerCompat(window, overlay).hide(WindowInsetsCompat.Type.systemBars())
            fullscreenButton?.text = "退出"
        }
    }

    /**
     * Reverses toggleFullscreen and does nothing if no overlay exists.
     */
    private fun exitFullscreen() {
        val overlay = fullscreenOverlay ?: return
        val stage = videoStage ?: return
        overlay.removeView(stage)
        root.removeView(overlay)
        fullscreenOverlay = null
        val restoredHeight = normalPlayerHeight.takeIf { it > 0 } ?: playerHeight()
        // Index 0 is where render placed the stage, so it returns above the quality and fullscreen
        // row.
        body.addView(stage, 0, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, restoredHeight).apply { bottomMargin = dp(8) })
        // Layout is requested on the next frame, after the stage is reattached and the orientation
        // change has started.
        stage.post {
            stage.requestLayout()
            playerView?.requestLayout()
        }
        fullscreen = false
        header.visibility = View.VISIBLE
        fullscreenButton?.text = "全屏"
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        WindowInsetsControllerCompat(window, root).show(WindowInsetsCompat.Type.systemBars())
        // Recomputes the action bar with the same rule render uses, because toggleFullscreen hid
        // it unconditionally.
        product?.let {
            val needsAction = (it.canPurchase && !it.purchased) ||
                (it.productType == "video_course" && it.mediaUrl != null)
            if (needsAction) actionBar.visibility = View.VISIBLE
        }
    }

    /**
     * Disables the button during the request, then deletes the known favorite or creates a new
     * one; the finally block re-enables it on success, failure or cancellation.
     */
    private fun toggleFavorite(item: NativeLearningProduct) {
        val button = favoriteButton ?: return
        button.isEnabled = false
        scope.launch {
            try {
                val currentId = favoriteId
                if (currentId != null) {
                    api.request("/api/business/account/favorites/$currentId", "DELETE")
                    favoriteId = null
                    button.text = "收藏"
                } else {
                    val payload = JSONObject()
                        .put("favoriteType", "learning")
                        .put("title", item.title)
                        .put("groupName", "学习课堂")
                        .put("payload", JSONObject().put("productId", item.id))
                    val response = api.request("/api/business/account/favorites", "POST", payload)
                    // The id is read from a "data" object when present, otherwise from the top
                    // level; a missing id leaves favoriteId null while the label still shows
                    // favorited.
                    val result = response.json as? JSONObject ?: JSONObject()
                    val data = result.optJSONObject("data") ?: result
                    val id = data.optLong("id", 0L).takeIf { it > 0 }
                    favoriteId = id
                    button.text = "已收藏"
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation is not shown as a toast.
                throw error
            } catch (error: Exception) {
                Toast.makeText(this@NativeLearningDetailActivity, error.message ?: "收藏操作失败", Toast.LENGTH_SHORT).show()
            } finally {
                button.isEnabled = true
            }
        }
    }

    /**
     * Scans the user's learning favorites for one whose payload productId equals this item; with
     * no match the label resets, and any failure leaves it as it was.
     */
    private fun loadFavorite(item: NativeLearningProduct) {
        scope.launch {
            runCatching {
                val response = api.request("/api/business/account/favorites?type=learning")
                val data = (response.json as? JSONObject)?.let { it.optJSONObject("data") ?: it }
                val favorites = data?.optJSONArray("favorites") ?: return@launch
                for (index in 0 until favorites.length()) {
                    val favorite = favorites.optJSONObject(index) ?: continue
                    val payload = favorite.optJSONObject("payload")
                    // optLong yields 0 when productId is absent, so entries without it match no
                    // positive product id.
                    if (payload?.optLong("productId") == item.id) {
                        favoriteId = favorite.optLong("id", 0L).takeIf { it > 0 }
                        favoriteButton?.text = "已收藏"
                        return@launch
                    }
                }
                favoriteButton?.text = "收藏"
            }
        }
    }

    /**
     * Builds a web link from the server origin and the item id; the trailing lambda sends a
     * plain-text chooser with the title and link, and shows a toast when no app can handle it.
     */
    private fun share(item: NativeLearningProduct) {
        val link = "${ServerConfig.origin(this)}/business.html?view=learning&video=${item.id}"
        NativePlatformShare.show(this, scope, "learning", item.title, link) {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${item.title}\n$link")
            try {
                startActivity(Intent.createChooser(intent, "分享课程"))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this@NativeLearningDetailActivity, "没有可用的分享应用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns 0 when nothing has been saved, so playback starts from the beginning.
     */
    internal fun savedPosition(productId: Long): Long =
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).getLong(progressKey(productId), 0L)

    /**
     * Skips when there is no player, no loaded product, or a position of zero; the last check
     * keeps a freshly prepared player, still at 0, from overwriting a stored position.
     */
    private fun saveProgress() {
        val activePlayer = player ?: return
        if (playerProductId <= 0) return
        val position = activePlayer.currentPosition
        if (position <= 0) return
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
            .putLong(progressKey(playerProductId), position)
            .apply()
    }

    /**
     * One key per product id, so each item resumes independently.
     */
    private fun progressKey(productId: Long): String = "learning_progress_$productId"

    /**
     * A blocking download, so callers run it on Dispatchers.IO; any exception gives null, and so
     * does a stream that BitmapFactory cannot decode.
     */
    internal fun loadBitmap(url: String): Bitmap? = runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 12_000
            instanceFollowRedirects = true
        }
        connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
    }.getOrNull()

    /**
     * Selectable body text with extra line spacing, so readers can copy passages.
     */
    private fun addArticle(content: String) {
        body.addView(
            TextView(this).apply {
                text = content
                textSize = 16f
                appTextColor { AppColors.text }
                setTextIsSelectable(true)
                setLineSpacing(dp(4).toFloat(), 1.12f)
                contentDescription = "文章正文"
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * A positive price shows the buy-to-read notice; otherwise a not-yet-published notice.
     */
    private fun addLockedState(item: NativeLearningProduct) {
        body.addView(
            TextView(this).apply {
                text = if (item.priceCoins > 0) "购买后可查看完整内容" else "内容暂未发布"
                textSize = 14f
                gravity = Gravity.CENTER
                appTextColor { AppColors.muted }
                appBackground { rounded(AppColors.panel, AppColors.border, 10) }
                setPadding(dp(16), dp(24), dp(16), dp(24))
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) },
        )
    }

    /**
     * Shows the balance, or a loading note when unknown, along with price and title; when the
     * balance is known and below the price, the positive button only closes the dialog.
     */
    private fun confirmPurchase(item: NativeLearningProduct) {
        val balance = coinBalance
        val message = buildString {
            if (balance != null) {
                append("彩币余额：")
                append(balance)
                append("\n")
            } else {
                append("彩币余额：读取中\n")
            }
            append("解锁需要：")
            append(item.priceCoins)
            append(" 彩币\n\n确认解锁“")
            append(item.title)
            append("”？")
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("解锁学习内容")
            .setMessage(message)
            .setNegativeButton("取消", null)
        // An unknown balance still allows the purchase, leaving the decision to the server.
        if (balance == null || balance >= item.priceCoins) {
            dialog.setPositiveButton("确认解锁") { _, _ -> purchase(item) }
        } else {
            dialog.setPositiveButton("余额不足", null)
        }
        dialog.show()
    }

    /**
     * Reads assets.coins from "data" or the top level; failures keep the previous value, and an
     * assets object without coins gives 0.
     */
    private fun refreshCoinBalance() {
        scope.launch {
            runCatching {
                val response = api.request("/api/business/account-center")
                val root = response.json as? JSONObject ?: return@launch
                val account = root.optJSONObject("data") ?: root
                coinBalance = account.optJSONObject("assets")?.optInt("coins")
            }
        }
    }

    /**
     * Disables the action button during the purchase; on success it refreshes the balance and
     * reloads, which re-renders the item as unlocked, and on failure it re-enables the button and
     * shows the error.
     */
    private fun purchase(item: NativeLearningProduct) {
        actionButton?.isEnabled = false
        scope.launch {
            try {
                api.request(
                    "/api/business/marketplace/products/${item.id}/purchase",
                    "POST",
                    JSONObject(),
                )
                Toast.makeText(this@NativeLearningDetailActivity, "解锁成功", Toast.LENGTH_SHORT).show()
                refreshCoinBalance()
                load()
                actionButton?.isEnabled = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeApiException) {
                actionButton?.isEnabled = true
                Toast.makeText(this@NativeLearningDetailActivity, error.error.message, Toast.LENGTH_LONG).show()
            } catch (error: Exception) {
                actionButton?.isEnabled = true
                Toast.makeText(
                    this@NativeLearningDetailActivity,
                    error.message ?: "解锁失败",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Replaces the body with the message; tapping it calls load() again.
     */
    private fun showError(message: String) {
        body.removeAllViews()
        body.addView(
            TextView(this).apply {
                text = "$message\n\n点击重试"
                textSize = 14f
                gravity = Gravity.CENTER
                appTextColor { AppColors.danger }
                isClickable = true
                setPadding(dp(20), dp(80), dp(20), dp(80))
                setOnClickListener { load() }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * A stroke colour of 0 means no border; the radius is given in dp.
     */
    private fun rounded(color: Int, stroke: Int, radius: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            if (stroke != 0) setStroke(dp(1), stroke)
            cornerRadius = dp(radius).toFloat()
        }

    /**
     * Keeps the first ten characters of the timestamp; a blank value shows a generic recent-update
     * label.
     */
    private fun date(value: String): String = value.take(10).ifBlank { "最近更新" }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example 3 dp at density 1.5 is
     * 4.5 + 0.5 = 5 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val EXTRA_ID = "learning_product_id"
        private const val PREFERENCES = "native_learning_progress"

        // Callers should build the launch intent here so the extra key always matches what
        // productId reads.
        fun intent(context: Context, productId: Long): Intent =
            Intent(context, NativeLearningDetailActivity::class.java)
                .putExtra(EXTRA_ID, productId)
    }
}
