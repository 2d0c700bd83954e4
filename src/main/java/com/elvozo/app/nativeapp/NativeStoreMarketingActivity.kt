/*
 * Shows a marketing workbench for one store: a fixed header with back and refresh buttons above a
 * scrolling column of status cards and tool entries, each of which launches another activity.
 * onCreate checks the cached owner access, rechecks it in the background, and closes the screen
 * behind a dialog if access is denied. It then builds the frame once and starts loading. loadData
 * fetches the shared material catalog and the recent professional-marketing jobs in parallel, and
 * stores the results and errors in fields that render reads to rebuild the body from scratch.
 * openTool records the launched tool and the scroll offset, and onPause and onResume use them to
 * save the last returned tool, redraw, restore the scroll offset and reload the jobs.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.CompatTypeface
import com.elvozo.app.R
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.StoreWorkbenchIcon
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class NativeStoreMarketingActivity : Activity() {
    /**
     * One tappable entry in a group: title and subtitle text, an icon key handed to
     * StoreWorkbenchIcon, and the click handler that rowView attaches.
     */
    private data class Row(
        val label: String,
        val detail: String,
        val icon: String,
        val action: () -> Unit
    )

    /**
     * Main.immediate keeps field writes and render calls made after network awaits on the UI
     * thread. SupervisorJob stops one failed launch, such as the access refresh, from cancelling
     * the others. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )
    private val api by lazy { NativeApiClient(this) }
    private val professionalApi by lazy {
        NativeProfessionalMarketingClient(this)
    }
    /**
     * The file name includes the user id, so the "last returned" note is kept per account on a
     * shared device. It is opened lazily on first use, which comes after AuthStore.init in
     * onCreate.
     */
    private val prefs by lazy {
        getSharedPreferences(
            "native-store-marketing-${AuthStore.userId()}",
            MODE_PRIVATE
        )
    }

    /**
     * Both views are lateinit and assigned in buildUi, so render, openTool and onResume must not
     * run before buildUi.
     */
    private lateinit var scroll: ScrollView
    private lateinit var body: LinearLayout
    private var storeId = 0L
    private var storeName = ""
    /**
     * Blocks overlapping loadData runs and drives the loading placeholders in render.
     */
    private var loading = false
    /**
     * Stays null until the first successful load. A later failure keeps the old value, so the
     * error card can name the cached version.
     */
    private var catalog: NativeMaterialCatalog? = null
    private var projects: List<NativeMarketingRecentProject> =
        emptyList()
    /**
     * An empty string means no error. render and catalogState test these values rather than
     * separate flags.
     */
    private var catalogError = ""
    private var projectsError = ""
    /**
     * openTool sets pendingTool and clears childPaused. onPause sets childPaused only while a tool
     * is pending, and onResume acts only when both are set. A resume that happens before this
     * screen was ever paused therefore is not treated as a return.
     */
    private var pendingTool: String? = null
    private var pendingScrollY = 0
    private var childPaused = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before prefs is first touched, because the preference file name reads
        // AuthStore.userId().
        AuthStore.init(this)
        val cachedAccess = NativeOwnerAccess.cached(this)
        // A cached denial finishes at once without building the UI. A cache that is not yet
        // loaded, or that allows access, falls through and is rechecked by refresh.
        if (cachedAccess.loaded && !cachedAccess.allowed) {
            denyOwnerAccess()
            return
        }
        // The refresh runs alongside the UI build and data load. A late denial shows the dialog
        // over the screen that was already built.
        scope.launch {
            val access = NativeOwnerAccess.refresh(this@NativeStoreMarketingActivity, api)
            if (!access.allowed) denyOwnerAccess()
        }
        // Without extras the store id is 0 and the name is empty. These values are only passed on
        // to materials screens.
        storeId = intent.getLongExtra("managed_store_id", 0L)
        storeName = intent.getStringExtra(EXTRA_STORE_NAME).orEmpty().trim()
        buildUi()
        loadData()
    }

    private fun denyOwnerAccess() {
        // The refresh can finish after the user has left. This check avoids showing a dialog on a
        // window that is going away.
        if (isFinishing || isDestroyed) return
        val activity = this
        // The dialog cannot be cancelled, and its only button finishes the activity, so a denied
        // user cannot stay on this screen.
        AlertDialog.Builder(this)
            .setTitle("需要店主权限")
            .setMessage("专业营销仅店主或管理员可用")
            .setPositiveButton("知道了") { _, _ -> activity.finish() }
            .setOnCancelListener { activity.finish() }
            .setCancelable(false)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Back from a tool opened via openTool: remember it and restore the scroll position.
        val child = pendingTool
        // For example, tapping "素材中心" sets pendingTool, and opening the child pauses this screen.
        // On return, "素材中心" is saved with the current time, and render then shows it in the "最近返回"
        // card.
        if (child != null && childPaused) {
            prefs.edit()
                .putString("lastTool", child)
                .putLong("lastReturnedAt", System.currentTimeMillis())
                .apply()
            pendingTool = null
            childPaused = false
            render()
            // Posted so the scroll runs after the rebuilt body has been laid out. Scrolling
            // earlier would be clamped against the empty body.
            scroll.post { scroll.scrollTo(0, pendingScrollY) }
            // Only the job list is reloaded on return. The catalog is kept as it was.
            loadProjects()
        }
    }

    override fun onPause() {
        // Backgrounding the app without first calling openTool leaves childPaused false, so the
        // next resume does nothing.
        if (pendingTool != null) childPaused = true
        super.onPause()
    }

    override fun onDestroy() {
        // Cancels the scope so that in-flight requests cannot write fields or call render after
        // the activity is gone.
        scope.cancel()
        super.onDestroy()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
        }
        val top = FrameLayout(this).apply {
            appBackgroundColor { AppColors.panel }
            // The small elevation casts a shadow that separates the header from the content
            // scrolling under it.
            elevation = dp(2).toFloat()
        }
        top.addView(
            ImageButton(this).apply {
                setImageResource(R.drawable.ic_chat_back)
                appImageTint { AppColors.text }
                appBackgroundColor { 0 }
                contentDescription = "返回"
                setPadding(dp(10), dp(10), dp(10), dp(10))
                setOnClickListener { finish() }
            },
            FrameLayout.LayoutParams(
                dp(48), dp(56), Gravity.START or Gravity.CENTER_VERTICAL
            )
        )
        top.addView(
            TextView(this).apply {
                text = "营销工作台"
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                appTextColor { AppColors.text }
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)).apply {
                leftMargin = dp(48)
                rightMargin = dp(48)
            }
        )
        top.addView(
            ImageButton(this).apply {
                setImageResource(android.R.drawable.ic_popup_sync)
                appImageTint { AppColors.text }
                appBackgroundColor { 0 }
                contentDescription = "刷新营销工作台"
                setPadding(dp(12), dp(12), dp(12), dp(12))
                setOnClickListener { loadData() }
            },
            FrameLayout.LayoutParams(
                dp(48), dp(56), Gravity.END or Gravity.CENTER_VERTICAL
            )
        )

        // When the policy's content width is narrower than the screen, the body gets that fixed
        // width and is centered. Otherwise it fills the width.
        val screenWidthDp = resources.configuration.screenWidthDp
        val horizontalPadding =
            NativeStoreLayoutPolicy.contentHorizontalPaddingDp(screenWidthDp)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                dp(horizontalPadding),
                dp(14),
                dp(horizontalPadding),
                dp(32),
            )
        }
        scroll = ScrollView(this).apply {
            // Lets a short body stretch to the viewport height, so the page background fills the
            // screen.
            isFillViewport = true
            val contentWidthDp = NativeStoreLayoutPolicy.contentWidthDp(screenWidthDp)
            addView(
                body,
                FrameLayout.LayoutParams(
                    if (contentWidthDp < screenWidthDp) {
                        dp(contentWidthDp)
                    } else {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    },
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                )
            )
        }
        root.addView(top, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(56)
        ))
        // Zero height with weight 1 gives the scroll view all the height left below the header.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        setContentView(root)
        // The header absorbs the status bar: with a 24dp top inset it becomes 56+24dp tall, with
        // that inset as top padding. The root's bottom padding keeps content above the navigation
        // bar. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            top.setPadding(bars.left, bars.top, bars.right, 0)
            top.layoutParams = (top.layoutParams as LinearLayout.LayoutParams).apply {
                height = dp(56) + bars.top
            }
            v.setPadding(0, 0, 0, bars.bottom)
            insets
        }
        AppTheme.applyWindow(window, AppTheme.current)
    }

    /**
     * Returns early while a load is running. Otherwise it clears old errors and renders the
     * loading state before any request starts.
     */
    private fun loadData() {
        if (loading) return
        loading = true
        catalogError = ""
        projectsError = ""
        render()
        val activity = this
        scope.launch {
            // supervisorScope stops one failing async from cancelling its sibling. Each await is
            // caught on its own, so the catalog can succeed while the jobs fail, or the reverse.
            // CancellationException is rethrown so that cancellation in onDestroy propagates
            // instead of appearing as an error message.
            supervisorScope {
                val catalogJob = async {
                    NativeMaterialsData.parseCatalog(
                        activity.api.request("/api/business/marketing-materials/v1/catalog")
                    )
                }
                val projectsJob = async {
                    NativeStoreMarketingData.parseTasks(activity.professionalApi.api("/jobs"))
                }
                try {
                    activity.catalog = catalogJob.await()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    activity.catalogError = activity.message(error)
                }
                try {
                    activity.projects = projectsJob.await()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    activity.projectsError = activity.message(error)
                }
            }
            // Reached only after both requests have settled. If the scope is cancelled, this line
            // never runs.
            loading = false
            render()
        }
    }

    /**
     * Neither checks nor sets loading, so it may overlap a loadData run. It restores the saved
     * scroll offset after each render, because render rebuilds every view.
     */
    private fun loadProjects() {
        val activity = this
        scope.launch {
            try {
                activity.projects =
                    NativeStoreMarketingData.parseTasks(activity.professionalApi.api("/jobs"))
                activity.projectsError = ""
                activity.render()
                activity.scroll.post { activity.scroll.scrollTo(0, activity.pendingScrollY) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                activity.projectsError = activity.message(error)
                activity.render()
                activity.scroll.post { activity.scroll.scrollTo(0, activity.pendingScrollY) }
            }
        }
    }

    /**
     * Removes every child and rebuilds the body from the current fields. It is called after every
     * state change. It does not keep the scroll position, so callers that care restore
     * pendingScrollY.
     */
    private fun render() {
        body.removeAllViews()
        val activity = this
        val content = body

        // Builds a Row whose intent lambda runs only when the row is tapped. It then goes through
        // openTool with the row's label, so returning from the tool is tracked.
        fun tool(
            label: String,
            detail: String,
            icon: String,
            intent: () -> Intent
        ) = Row(label, detail, icon) {
            activity.openTool(label, intent())
        }

        content.addView(
            title("营销制作", "从轻量内容到完整成片，按任务选择工具。")
        )
        // Shown only when lastReturn finds both a saved label and a saved timestamp.
        lastReturn()?.let {
            content.addView(statusCard("最近返回", it, false))
        }
        // NativeStoreMarketingData decides the state from the loading flag, the error text and
        // whether a catalog exists. Each branch draws one card.
        when (
            NativeStoreMarketingData.catalogState(
                loading,
                catalogError,
                catalog != null,
            )
        ) {
            NativeMarketingCatalogState.LOADING -> content.addView(
                statusCard("正在同步工作台", "并行读取共享素材目录与最近工程。", false)
            )
            NativeMarketingCatalogState.ERROR -> {
                // With an older catalog still cached, a failure reads, for example, "超时；本机缓存版本 v3
                // 未标记为已同步". Without a cached catalog, only the error text is shown.
                val message = buildString {
                    append(catalogError)
                    catalog?.let {
                        append("；本机缓存版本 ${it.version} 未标记为已同步")
                    }
                }
                content.addView(
                    statusCard(
                        "共享素材目录刷新失败",
                        message,
                        true
                    ) { loadData() }
                )
            }
            NativeMarketingCatalogState.READY -> {
                // READY is only reached with catalog != null passed as true, and the non-null
                // assertion relies on that.
                val ready = catalog!!
                content.addView(
                    statusCard(
                        "共享素材目录 ${ready.version}",
                        "${ready.itemCount} 项 · 版权与隐私标签已同步",
                        false
                    ) {
                        activity.openTool("素材中心", activity.materialsIntent("media"))
                    }
                )
            }
            NativeMarketingCatalogState.EMPTY -> content.addView(
                statusCard("共享素材目录读取失败", "目录尚未加载", true) { loadData() }
            )
        }

        content.addView(section("最近专业营销任务"))
        // On a reload that already has a list, the old list stays visible instead of the loading
        // note. An error takes priority over a stale list and offers a retry that reloads only the
        // jobs.
        if (loading && projects.isEmpty()) {
            content.addView(note("正在读取专业营销工程。"))
        } else if (projectsError.isNotBlank()) {
            content.addView(
                statusCard(
                    "最近工程读取失败",
                    projectsError,
                    true
                ) { loadProjects() }
            )
        } else if (projects.isEmpty()) {
            content.addView(note("还没有专业营销工程，可以从下方开始制作。"))
        } else {
            content.addView(
                group(
                    projects.map { project ->
                        Row(
                            project.title,
                            NativeStoreMarketingData.projectDetail(project),
                            "file"
                        ) {
                            // Every project row opens the same professional-marketing screen with
                            // the "任务" argument, whichever project was tapped.
                            activity.openTool(
                                "专业营销",
                                NativeProfessionalMarketingActivity.intent(this, "任务")
                            )
                        }
                    }
                )
            )
        }

        content.addView(section("日常内容"))
        content.addView(
            group(
                listOf(
                    tool("经营模板", "制作通知、日报、回访和复盘海报", "layout") {
                        materialsIntent("store-templates")
                    },
                    tool("营销文案", "生成、筛选并复制门店宣传文案", "file") {
                        materialsIntent("copy")
                    },
                    tool("素材中心", "宣传图片、贴图与表情统一目录", "image") {
                        materialsIntent("media")
                    },
                    tool("图片编辑", "拼图、排版并保存宣传图片", "edit-image") {
                        materialsIntent("editor")
                    },
                    tool("视频选号", "制作并分享随机选号视频", "video") {
                        NativeVideoPickerActivity.intent(this)
                    },
                    tool("魔图与图包", "制作当前版本分享图包", "sparkles") {
                        NativeMagicActivity.intent(this, "magic")
                    },
                )
            )
        )
        content.addView(section("AI 与专业制作"))
        content.addView(
            group(
                listOf(
                    tool(
                        "专业营销",
                        "文案、人物声音、素材与视频任务，两端同步",
                        "clapper"
                    ) {
                        NativeProfessionalMarketingActivity.intent(this)
                    }
                )
            )
        )
    }

    /**
     * Passes on the store id and name from the launching intent, so each materials section opens
     * for the same store.
     */
    private fun materialsIntent(section: String): Intent =
        NativeMaterialsActivity.intent(this, section, storeId, storeName)

    /**
     * Saves the current scroll offset before leaving, so onResume and loadProjects can scroll back
     * to it after the full re-render.
     */
    private fun openTool(label: String, intent: Intent) {
        pendingTool = label
        pendingScrollY = scroll.scrollY
        childPaused = false
        startActivity(intent)
    }

    /**
     * Returns null unless the label is non-blank and the timestamp is positive. For example,
     * "图片编辑" saved at 14:05 gives "图片编辑 · 14:05 已返回，当前工作台位置已保留". The time is formatted in the
     * device time zone.
     */
    private fun lastReturn(): String? {
        val label = prefs.getString("lastTool", null)?.takeIf { it.isNotBlank() }
            ?: return null
        val time = prefs.getLong("lastReturnedAt", 0L).takeIf { it > 0L } ?: return null
        return "$label · ${SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(time))} 已返回，当前工作台位置已保留"
    }

    private fun title(value: String, detail: String): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(value, 20, AppColors.text, true))
            addView(
                text(detail, 13, AppColors.muted).apply {
                    setPadding(0, dp(4), 0, dp(14))
                }
            )
        }

    private fun section(value: String): TextView =
        text(value, 14, AppColors.text, true).apply {
            setPadding(0, dp(22), 0, dp(8))
        }

    private fun note(value: String): TextView =
        text(value, 13, AppColors.muted).apply {
            minimumHeight = dp(64)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = shape(AppColors.panel, AppColors.border)
        }

    /**
     * Error cards use red fill, border and text, and other cards use theme colors. When an action
     * is given, the rounded shape is wrapped as the ripple's content so it stays visible. The card
     * only becomes clickable, with a spoken label, in that case.
     */
    private fun statusCard(
        title: String,
        detail: String,
        error: Boolean,
        action: (() -> Unit)? = null,
    ): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = shape(
                if (error) Color.rgb(253, 241, 240) else AppColors.panel,
                if (error) Color.rgb(242, 205, 202) else AppColors.border,
            )
            addView(
                text(title, 15, if (error) Color.rgb(174, 47, 47) else AppColors.text, true)
            )
            addView(
                text(detail, 13, if (error) Color.rgb(174, 47, 47) else AppColors.muted)
                    .apply { setPadding(0, dp(4), 0, 0) }
            )
            action?.let { open ->
                contentDescription = "$title，打开"
                background = RippleDrawable(
                    ColorStateList.valueOf(Color.argb(22, 20, 107, 91)),
                    background,
                    null,
                )
                setOnClickListener { open() }
                isClickable = true
                isFocusable = true
            }
        }

    /**
     * The layout policy picks one or two columns from the screen width. In one column, rows are
     * stacked with inset dividers between them. In two columns, rows are paired with a 1dp
     * vertical rule between the cells. An odd last row gets an empty 80dp weighted cell, so the
     * last tool still takes half the width. For example, the six daily tools give three pair rows
     * with two dividers, and the single professional tool gives one row plus the filler.
     */
    private fun group(rows: List<Row>): LinearLayout {
        val owner = this
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(AppColors.panel, AppColors.border)

            fun rowView(row: Row) =
                owner.rowView(row)

            if (
                NativeStoreLayoutPolicy.entryColumns(resources.configuration.screenWidthDp) == 1
            ) {
                rows.forEachIndexed { index, row ->
                    addView(rowView(row))
                    if (index != rows.lastIndex) addView(divider())
                }
            } else {
                rows.chunked(2).forEachIndexed { index, pair ->
                    addView(
                        LinearLayout(owner).apply {
                            orientation = LinearLayout.HORIZONTAL
                            // Turns off baseline alignment, so cells with different text heights
                            // line up at the top instead of shifting to match baselines.
                            isBaselineAligned = false
                            addView(
                                rowView(pair[0]),
                                LinearLayout.LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1f,
                                )
                            )
                            addView(View(owner).apply {
                                appBackgroundColor { AppColors.border }
                            }, LinearLayout.LayoutParams(
                                dp(1),
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            ))
                            if (pair.size == 2) {
                                addView(
                                    rowView(pair[1]),
                                    LinearLayout.LayoutParams(
                                        0,
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        1f,
                                    )
                                )
                            } else {
                                addView(
                                    View(owner),
                                    LinearLayout.LayoutParams(
                                        0,
                                        dp(80),
                                        1f,
                                    )
                                )
                            }
                        }
                    )
                    // Puts a divider between pair rows but not after the last one.
                    if (index != rows.chunked(2).lastIndex) addView(divider())
                }
            }
        }
    }

    /**
     * The 16dp insets on both sides match the horizontal padding of the rows.
     */
    private fun divider(): View =
        View(this).apply {
            appBackgroundColor { AppColors.border }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
                .apply {
                    marginStart = dp(16)
                    marginEnd = dp(16)
                }
        }

    /**
     * The 80dp minimum height matches the filler cell in group, so two-column rows keep an even
     * height. The weighted middle column pushes the "进入" hint to the right edge.
     */
    private fun rowView(row: Row): LinearLayout =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(80)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(24, 20, 107, 91)),
                ColorDrawable(Color.TRANSPARENT),
                null,
            )
            addView(
                ImageView(this@NativeStoreMarketingActivity).apply {
                    setImageDrawable(StoreWorkbenchIcon(row.icon, AppColors.text))
                    // The icon is hidden from accessibility services because the row itself
                    // carries the label as its content description.
                    importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(dp(25), dp(25)).apply {
                    marginEnd = dp(14)
                }
            )
            addView(
                LinearLayout(this@NativeStoreMarketingActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(row.label, 16, AppColors.text, true))
                    addView(
                        text(row.detail, 13, AppColors.muted).apply {
                            setPadding(0, dp(4), 0, 0)
                        }
                    )
                },
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                )
            )
            addView(text("进入", 12, AppColors.muted))
            contentDescription = row.label
            setOnClickListener { row.action() }
            isClickable = true
            isFocusable = true
        }

    private fun text(value: String, size: Int, color: Int, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            includeFontPadding = false
            // Bold text uses weight 500 through CompatTypeface instead of DEFAULT_BOLD, which
            // gives a medium rather than a full bold weight.
            if (bold) typeface = CompatTypeface.create(Typeface.DEFAULT, 500, false)
        }

    private fun shape(fill: Int, stroke: Int, radius: Int = 8): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            // A stroke color of 0 skips the border entirely.
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    /**
     * Prefers the server message carried by NativeApiException. Otherwise it uses the exception
     * message, and falls back to "请求失败" when that message is null.
     */
    private fun message(error: Exception): String =
        if (error is NativeApiException) error.error.message else error.message ?: "请求失败"

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5, which gives 28.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val EXTRA_STORE_NAME = "native_marketing_store_name"

        // @JvmOverloads gives Java callers overloads without the optional store arguments. The
        // "managed_store_id" key must match the one read in onCreate.
        @JvmStatic
        @JvmOverloads
        fun intent(context: Context, storeId: Long = 0L, storeName: String = ""): Intent =
            Intent(context, NativeStoreMarketingActivity::class.java)
                .putExtra("managed_store_id", storeId)
                .putExtra(EXTRA_STORE_NAME, storeName)
    }
}
