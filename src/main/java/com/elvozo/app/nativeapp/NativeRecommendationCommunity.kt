/*
 * Builds the full-screen dialog pages of a recommendation community on top of a host activity:
 * recommendation details, AI trial and official plans, comments, likes, tips, author rankings and
 * histories, and the copy and share actions. Each page is a Panel whose dialog shows itself on
 * construction, joins the shared panels list, and owns the coroutines started through its task
 * method, which are cancelled when it is dismissed. Every network call goes through request, which
 * checks before and after the call that the activity is alive and the identity unchanged, so
 * results that arrive after an account change are thrown away. Follow marks and pending tip
 * idempotency keys are kept in shared preferences, and onChanged is called after each successful
 * write.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.elvozo.app.ImageClipboard
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.chat.ui.widget.ConversationAvatarLoader
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appTextColor

import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance is bound to one signed-in snapshot. The owner, the follow preferences named by its
 * userId and the identity are fixed at construction, so after an account change later requests
 * fail instead of acting for the new account.
 */
class NativeRecommendationCommunity(
    internal val host: Activity,
    owner: AuthStore.Snapshot,
    internal val scope: CoroutineScope,
    internal val onChanged: () -> Unit
) {
    companion object {
        /**
         * Request code passed to startActivityForResult when the locked AI card opens the
         * permission purchase screen, so that result can be matched to this launch.
         */
        const val REQUEST_PERMISSION_PURCHASE = 214
    }

    private val owner = owner
    /**
     * HTTP client used by this instance, with a 10 s connect timeout and a 70 s read timeout.
     * Retry on connection failure is turned off, so the client does not resend a POST such as an
     * unlock or a tip by itself.
     */
    private val transport = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * identity.current() is the account check that current() relies on, and the API client is
     * obtained through identity.client.
     */
    internal val identity = NativeRecommendationIdentity(host, owner)
    private val api = identity.client(NativeApiClient(host, transport, owner = owner))
    /**
     * Every open Panel in the order it was opened. A panel is added when its dialog is built and
     * removed in its dismiss listener, so close() and refreshTrial() only ever see pages that are
     * still live.
     */
    private val panels = mutableListOf<Panel>()
    /**
     * Not scoped to a user. It holds one pending tip idempotency key per target, under keys such
     * as "m:42" or "a:7".
     */
    internal val attempts = host.getSharedPreferences("native_recommendation_support", Activity.MODE_PRIVATE)
    /**
     * Per-user follow store. Keys are "author:<id>" or "algorithm:<id>" and map to a display name;
     * having the key is what marks the entry as followed.
     */
    private val following = host.getSharedPreferences("recommendation_follow_${owner.userId}", Activity.MODE_PRIVATE)
    /**
     * Lazy, so the loader is only created when a page first shows an image.
     */
    internal val avatarLoader by lazy { ConversationAvatarLoader(host, scope) }

    /**
     * True only while the activity is neither finishing nor destroyed and the bound identity is
     * still the current one. Click handlers, tasks and copy actions all check this before they
     * touch views or start work.
     */
    private fun current(): Boolean {
        return !host.isFinishing && !host.isDestroyed && identity.current()
    }

    /**
     * Throws IllegalStateException with a user-facing message, which task later shows as the panel
     * status. When write is true it also needs a non-blank token and a positive userId, so an
     * anonymous snapshot can read but cannot post.
     */
    private fun requireCurrent(write: Boolean = false) {
        if (!current()) throw IllegalStateException("登录账号已变化，请重新进入推荐中心")
        if (write && (owner.token.isNullOrBlank() || owner.userId <= 0)) throw IllegalStateException("请先登录后操作")
    }

    /**
     * One full-screen page. Constructing it builds, registers and shows the dialog right away, so
     * callers only fill content, footer and status. When recommendationSource is set, it takes
     * precedence over the row's publisherKind when the detail page picks a share kind.
     */
    internal inner class Panel(title: String, val recommendationSource: String? = null) {
        /**
         * Set only by trial when options are given. refreshTrial and the refresh-permission button
         * call it to re-read the analysis.
         */
        var reloadTrial: (() -> Unit)? = null
        val content = column()
        /**
         * Hidden until a renderer fills it and sets it VISIBLE. Renderers clear it and hide it
         * again before they re-render.
         */
        val footer = column().apply {
            setPadding(dp(14), dp(8), dp(14), dp(10))
            setBackgroundColor(Color.WHITE)
            visibility = android.view.View.GONE
        }
        /**
         * Starts with a loading text. Any failure inside task replaces it with the exception
         * message, and the polite live region makes accessibility services announce each change.
         */
        val status = text("正在读取…", 13f).apply {
            accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
            // An empty status line takes no space.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    visibility = if (s.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
                }
            })
        }
        /**
         * Coroutines started by task that have not finished yet. They are cancelled when the
         * dialog is dismissed.
         */
        private val jobs = mutableSetOf<Job>()
        val dialog = Dialog(host, android.R.style.Theme_Material_Light_NoActionBar).apply {
            val header = LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0xFFFFDFD4.toInt(), 0xFFFFF5DC.toInt())
                )
            }
            // The back control only dismisses the dialog. The dismiss listener then cancels the
            // page's jobs and unregisters the panel.
            header.addView(NativeRecommendationStyle.pill(host, "‹", false) {
                dismiss()
            }.apply {
                contentDescription = "返回"
                textSize = 30f
                setBackgroundColor(Color.TRANSPARENT)
            }, LinearLayout.LayoutParams(dp(42), dp(48)))
            header.addView(NativeRecommendationStyle.heading(host, title, 18f), LinearLayout.LayoutParams(0, -2, 1f))
            // The vertical order is header row, then the scroll area with weight 1 so it takes the
            // remaining height, then the footer pinned at the bottom.
            val page = column().apply { setBackgroundColor(NativeRecommendationStyle.page) }
            page.addView(header)
            val scroll = ScrollView(host).apply {
                addView(column().apply {
                    setPadding(dp(12), dp(6), dp(12), dp(16))
                    addView(status)
                    addView(content)
                })
            }
            page.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            page.addView(footer, LinearLayout.LayoutParams(-1, -2))
            setContentView(page)
            // Iterates over a copy of the set because each cancelled job's completion handler
            // removes itself from jobs while the loop runs.
            setOnDismissListener {
                jobs.toList().forEach { it.cancel() }
                panels.remove(this@Panel)
            }
            // Registered before show, so a panel opened from inside another panel's callback is
            // already counted as the topmost page.
            panels += this@Panel
            show()
            // Read after show so the window exists; the dialog is stretched to full width and
            // height.
            window?.apply {
                setLayout(-1, -1)
                statusBarColor = 0xFFFFEBE0.toInt()
                navigationBarColor = Color.WHITE
                decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
            // Posted so the width has been measured. The page starts one width to the right and
            // slides in over 200 ms.
            page.post {
                page.translationX = page.width.toFloat()
                page.animate().translationX(0f).setDuration(200).start()
            }
        }

        /**
         * Does not launch at all when the page is stale or already closed. Cancellation is
         * rethrown so that dismissing a page is not reported as a failure. Any other exception
         * becomes the status text, or a generic retry message if it has none, but only while the
         * page is still current and showing.
         */
        fun task(work: suspend () -> Unit) {
            if (!current() || !dialog.isShowing) return
            var job: Job? = null
            val newJob = scope.launch {
                try {
                    requireCurrent()
                    work()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (current() && dialog.isShowing) status.text = e.message ?: "操作失败，请重试"
                }
            }
            // The job is added to the set before the completion handler is attached. If the job
            // has already finished, invokeOnCompletion runs the handler at once, so the set never
            // keeps a finished job.
            job = newJob
            jobs += newJob
            newJob.invokeOnCompletion { jobs.remove(job) }
        }
    }

    /** Starts work on a page as its own task, for the pages' extension files. */
    internal fun task(panel: Panel, work: suspend () -> Unit) = panel.task(work)

    /**
     * Dismisses a copy of the list, since each dismissal removes that panel from panels.
     */
    fun close() {
        panels.toList().forEach { it.dialog.dismiss() }
    }

    /**
     * Any method other than GET counts as a write and needs a logged-in owner. The same check runs
     * again after the call returns, so a response that arrives after the account changed or the
     * activity finished throws instead of reaching the UI.
     */
    internal suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null
    ): JSONObject {
        requireCurrent(method != "GET")
        val completed = api.request(path, method, body)
        val result = NativeRecommendationSocialData.unwrap(completed.json)
        requireCurrent(method != "GET")
        return result
    }

    /**
     * Reads the public detail of one recommendation. It rejects a response whose id differs from
     * the one requested, so a page never renders or acts on the wrong row.
     */
    internal suspend fun fresh(id: Long): JSONObject {
        val detail = request("/api/business/public/recommendations/$id")
            .getJSONObject("recommendation")
        check(detail.getLong("id") == id) { "推荐编号不一致，请刷新" }
        return detail
    }

    /**
     * Rounds to the nearest pixel. For example, 14 dp at density 2.75 gives 38.5 + 0.5 = 39.0,
     * which becomes 39 px.
     */
    internal fun dp(value: Int): Int = (value * host.resources.displayMetrics.density + .5f).toInt()

    /**
     * Every text on these pages is selectable, so users can copy any part of it by hand.
     */
    internal fun text(value: String, size: Float = 14f) = TextView(host).apply {
        text = value
        textSize = size
        setTextColor(NativeRecommendationStyle.ink)
        setPadding(0, dp(5), 0, dp(5))
        setTextIsSelectable(true)
    }

    internal fun column() = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Minimum sizes are cleared so the padding alone decides the button size. The click only runs
     * while current() holds, so a stale page ignores taps.
     */
    internal fun button(title: String, action: () -> Unit) = Button(host).apply {
        text = title
        contentDescription = title
        isAllCaps = false
        textSize = 14f
        minHeight = 0
        minimumHeight = 0
        minimumWidth = 0
        this.minWidth = 0
        isSingleLine = true
        includeFontPadding = false
        setPadding(dp(14), dp(10), dp(14), dp(10))
        setTextColor(NativeRecommendationStyle.ink)
        backgroundTintList = null
        stateListAnimator = null
        elevation = 0f
        background = NativeRecommendationStyle.rounded(host, NativeRecommendationStyle.page, 24)
        layoutParams = LinearLayout.LayoutParams(-2, -2)
        setOnClickListener { if (current()) action() }
    }

    private fun actions(vararg entries: Pair<String, () -> Unit>) =
        NativeRecommendationStyle.actionBar(host, entries.toList())

    /**
     * Lays buttons out three per row, each with equal weight. Six buttons give two rows; every row
     * after the first gets a top margin, and every item after the first in a row gets a start
     * margin. The buttons are changed in place so their labels can wrap to two lines with a 44 dp
     * minimum height.
     */
    private fun recommendationActions(buttons: List<Button>) = column().apply {
        buttons.chunked(3).forEachIndexed { rowIndex, row ->
            addView(LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                row.forEachIndexed { itemIndex, item ->
                    item.apply {
                        isSingleLine = false
                        maxLines = 2
                        minimumHeight = dp(44)
                        setPadding(dp(4), dp(6), dp(4), dp(6))
                    }
                    addView(item, LinearLayout.LayoutParams(0, -1, 1f).apply {
                        if (itemIndex > 0) marginStart = dp(6)
                    })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply {
                if (rowIndex > 0) topMargin = dp(6)
            })
        }
    }

    /**
     * The button's own empty action is replaced by the toggle listener, so the current() check is
     * repeated inside it. The label is re-read from the preferences after apply(), which already
     * shows the new value in memory.
     */
    internal fun followButton(key: String, name: String) =
        button(if (following.contains(key)) "已关注" else "关注", {}).apply {
            setTextColor(Color.WHITE)
            background = NativeRecommendationStyle.rounded(host, NativeRecommendationStyle.red, 24)
            setOnClickListener {
                if (!current()) return@setOnClickListener
                // The contains check picks the direction: a followed key is removed, and an
                // unfollowed key is stored with the display name.
                following.edit().let { if (following.contains(key)) it.remove(key) else it.putString(key, name) }.apply()
                text = if (following.contains(key)) "已关注" else "关注"
            }
        }

    /**
     * Only author entries open a page: the id after the colon is parsed as a Long and the author
     * page opens with play "all". Algorithm entries are shown as plain text, and the game argument
     * is passed through to the author page.
     */
    fun savedAuthors(game: String) {
        val panel = Panel("我的关注")
        val all = following.all.entries.filter { it.key.startsWith("author:") || it.key.startsWith("algorithm:") }
        panel.status.text = if (all.isEmpty()) "暂无关注，进入作者或AI方案详情点击关注。" else "关注保存在当前账号的本机记录中。"
        all.forEach { (key, name) ->
            if (key.startsWith("author:"))
                panel.content.addView(button("$name") { author(key.substringAfter(':').toLong(), game, "all") })
            else panel.content.addView(text("$name · AI算法"))
        }
    }

    /**
     * Acts only on the topmost panel, and only if that page is an AI trial opened with options.
     * Every other page has no reloadTrial.
     */
    fun refreshTrial() {
        panels.lastOrNull()?.reloadTrial?.invoke()
    }

    /**
     * Without options the given model is rendered once and cannot be reloaded. With options, read
     * fetches the analysis for the model's algorithmId and is stored as reloadTrial so the page
     * can be re-read later.
     */
    fun trial(model: JSONObject, options: JSONObject?, publish: (JSONObject) -> Unit) {
        val panel = Panel("方案详情")
        if (options == null) {
            renderTrial(panel, model, publish)
            return
        }
        val algorithmId = model.getString("algorithmId")
        // Clears content and footer before loading and adds a hidden retry button. If rendering
        // succeeds, renderTrial removes that button along with the rest of the content. On failure
        // the exception message is replaced by a fixed progress-related hint, and the retry button
        // is shown.
        fun read() {
            if (!current() || !panel.dialog.isShowing) return
            panel.content.removeAllViews()
            panel.footer.removeAllViews()
            panel.footer.visibility = android.view.View.GONE
            panel.status.text = "正在读取本期方案…"
            val retry = button("重新读取方案") { read() }.apply { visibility = android.view.View.GONE }
            panel.content.addView(retry)
            panel.task {
                val endpoint = NativePublicEndpoints.aiAnalysis(options, algorithmId)
                try {
                    renderTrial(panel, request(endpoint), publish)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    retry.visibility = android.view.View.VISIBLE
                    panel.status.text = "结算进度可能已更新，点击重试。"
                }
            }
        }
        panel.reloadTrial = { read() }
        read()
    }

    /**
     * Builds the header card and a three-way control that swaps what the shared detail column
     * shows, starting with the current plan. A locked analysis stops after that card, so it gets
     * no copy actions, no publish button and no footer.
     */
    private fun renderTrial(panel: Panel, analysis: JSONObject, publish: (JSONObject) -> Unit) {
        panel.content.removeAllViews()
        val name = analysis.optString("algorithmName")
        val current = analysis.optJSONObject("current") ?: JSONObject()
        val summary = analysis.optJSONObject("summary") ?: JSONObject()
        panel.status.text = ""
        panel.content.addView(column().apply {
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFFFFE8DD.toInt(), 0xFFFFF7E4.toInt())
            )
            setPadding(dp(14), dp(10), dp(14), dp(12))
            addView(LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(text("AI  $name", 21f).apply {
                    typeface = Typeface.DEFAULT_BOLD
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(followButton("algorithm:${analysis.optString("algorithmId")}", name))
            })
            addView(text("回测${summary.optInt("tested")}期 · 命中${summary.optInt("hits")}期 · " +
                "最高${summary.optInt("maxHitStreak")}连中", 13f))
            addView(text(analysis.optString("algorithmDescription"), 13f))
            addView(text("策略倾向  ${analysis.optJSONObject("mode")?.optString("name").orEmpty()}", 14f))
        })
        val detail = column()
        panel.content.addView(NativeRecommendationStyle.aiControls(host, listOf(
            "本期方案" to {
                renderTrialCurrent(panel, detail, analysis)
            },
            "历史回测" to {
            detail.removeAllViews()
            val history = analysis.optJSONArray("history") ?: JSONArray()
            detail.addView(text("历史回测 · 共${history.length()}期；仅使用每期之前的数据。", 12f))
            // Pages the history twenty records at a time; append moves the more button to the end
            // after each batch. With 45 records, the first call adds 0 to 19, the next adds 20 to
            // 39, and the third adds 40 to 44 and does not add the button back.
            var shown = 0
            fun append(extraButton: Button) {
                detail.removeView(extraButton)
                for (index in shown until minOf(shown + 20, history.length()))
                    detail.addView(
                        NativeRecommendationStyle.period(
                            host,
                            NativeRecommendationPresentation.backtestRecord(analysis, history.getJSONObject(index))
                        ),
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
                    )
                shown = minOf(shown + 20, history.length())
                if (shown < history.length()) detail.addView(extraButton)
            }
            // Created with an empty action because the listener needs a reference to the button
            // itself so append can move it.
            val more = button("显示更多") { }
            more.setOnClickListener { append(more) }
            append(more)
        },
            "策略简析" to {
            detail.removeAllViews()
            detail.addView(text("策略简析", 18f))
            detail.addView(text(current.optJSONObject("reasons")?.optString("text").orEmpty()))
            detail.addView(text(current.optJSONObject("analysis")?.optString("text").orEmpty()))
        })), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        panel.content.addView(detail)
        renderTrialCurrent(panel, detail, analysis)
        if (analysis.optBoolean("locked")) return
        panel.content.addView(trialActions(analysis))
        panel.content.addView(button("采用并发布") { publish(analysis) })
        panel.footer.visibility = android.view.View.VISIBLE
        panel.footer.addView(text("当前为免费试算；开奖前固定的正式记录单独统计实绩。", 11f))
        panel.footer.addView(button("查看本期正式推荐 ›") {
            // Fetches the official record for this analysis and fails with a status message unless
            // ready is true, then opens that record as its own page.
            panel.task {
                val completed = request(NativePublicEndpoints.officialRecord(analysis))
                check(completed.optBoolean("ready")) { "本期正式推荐尚未就绪，请稍后刷新。" }
                official(completed.getJSONObject("record"))
            }
        }.apply {
            setTextColor(android.graphics.Color.WHITE)
            background = NativeRecommendationStyle.rounded(host, NativeRecommendationStyle.red, 24)
            layoutParams = LinearLayout.LayoutParams(-1, dp(44))
        })
    }

    /**
     * Replaces the detail column with the current-plan card. When locked, the plan text is shown
     * small together with purchase and refresh-permission actions. When unlocked, it is shown
     * large in red. The purchase key falls back to a default permission key when the analysis does
     * not give one.
     */
    private fun renderTrialCurrent(panel: Panel, detail: LinearLayout, analysis: JSONObject) {
        detail.removeAllViews()
        val current = analysis.optJSONObject("current") ?: JSONObject()
        detail.addView(
            NativeRecommendationStyle.card(host).apply {
                addView(text(
                    analysis.optString("gameName") + " · " +
                        NativeRecommendationSocialData.issueWithDate(
                            current.optString("targetPeriod"),
                            current.optString("targetDate"),
                            true
                        ),
                    17f
                ).apply { typeface = Typeface.DEFAULT_BOLD })
                addView(text("仅供参考 · 不对开奖结果做任何承诺", 11f))
                addView(text(analysis.optJSONObject("mode")?.optString("name").orEmpty(), 14f))
                if (analysis.optBoolean("locked")) {
                    addView(text(current.optString("recommendationText"), 15f))
                    val purchaseKey = analysis.optString("purchasePermissionKey", "recommendation.ai.use")
                    addView(actions("购买权限" to {
                        host.startActivityForResult(
                            NativeAccountActivity.purchaseIntent(host, purchaseKey),
                            REQUEST_PERMISSION_PURCHASE
                        )
                    }, "刷新权限" to { panel.reloadTrial?.invoke() }))
                } else {
                    addView(text(current.optString("recommendationText"), 28f).apply {
                        setTextColor(NativeRecommendationStyle.red)
                        setPadding(0, dp(20), 0, dp(20))
                    })
                }
                addView(text(current.optJSONObject("settlementRule")?.optString("text").orEmpty(), 13f))
                addView(text("数据截至第${current.optString("sourcePeriod")}期", 12f))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }
        )
    }

    /**
     * A missing or non-positive authorId gives plain text instead of a button that opens the
     * author page.
     */
    fun authorButton(item: NativeRecommendationItem, lottery: String, play: String): android.view.View {
        if (item.authorId <= 0) return text(item.authorName)
        return button("${item.authorName} · 作者战绩") { author(item.authorId, lottery, play) }
    }

    /**
     * The re-read button is added before the first read. A successful read clears content and
     * removes it, while a failed read leaves it in place for another try.
     */
    fun detail(id: Long, source: String? = null) {
        val panel = Panel("推荐详情", source)
        fun read() {
            panel.status.text = "正在读取最新推荐…"
            panel.task {
                val row = fresh(id)
                panel.content.removeAllViews()
                panel.status.text = ""
                renderDetail(panel, row)
            }
        }
        panel.content.addView(button("重新读取详情") { read() })
        read()
    }

    /**
     * Renders one recommendation row. A payment-required row shows only a notice and a copy-card
     * button, then returns. A row that is otherwise locked shows the price with unlock buttons in
     * both content and footer. An open row shows its content, image and result. All three cases
     * reset the footer first, so a re-render never keeps old footer buttons.
     */
    internal fun renderDetail(panel: Panel, row: JSONObject) {
        val id = row.getLong("id")
        val authorId = row.optLong("authorId")
        val requiresPayment = row.optBoolean("permissionRequired")
        val locked = requiresPayment || NativeRecommendationSocialData.locked(row)
        panel.footer.removeAllViews()
        panel.footer.visibility = android.view.View.GONE
        panel.content.addView(LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(text(row.optString("authorName"), 20f).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, -2, 1f))
            if (authorId > 0) addView(followButton("author:$authorId", row.optString("authorName")))
        })
        panel.content.addView(text(row.getString("title"), 18f).apply { typeface = Typeface.DEFAULT_BOLD })
        panel.content.addView(NativeRecommendationStyle.period(host, row))
        // The share kind comes from this value: "owner" maps to "o" and anything else, including
        // an empty string, maps to "m".
        val detailSource = panel.recommendationSource ?: row.optString("publisherKind")
        if (authorId > 0) panel.content.addView(button("查看作者战绩") {
            author(authorId, row.optString("lottery"), row.optString("playKey", "all"))
        })
        row.optJSONObject("authorProfile")?.let { profile ->
            if (profile.optString("bio").isNotBlank()) {
                panel.content.addView(text(profile.optString("bio"), 13f))
            }
        }
        row.optJSONObject("authorProfile")
            ?.let { NativeRecommendationSocialData.optionalText(it, "avatarUrl") }
            ?.takeIf { it.isNotBlank() }?.let { image(panel, it, "发布者头像") }
        row.optString("identityDisclosure").takeIf { it.isNotBlank() }?.let {
            panel.content.addView(text(it, 13f))
        }
        if (requiresPayment) {
            panel.content.addView(text("本期推荐需开通权限，停售后公开"))
            panel.content.addView(button("复制卡片") {
                copyShareCard(if (detailSource == "owner") "o" else "m", id.toString())
            })
            return
        }
        if (locked) {
            panel.content.addView(text(
                "付费内容尚未解锁 · ${row.optInt("priceCoins")}彩币\n" +
                    (NativeRecommendationSocialData.optionalText(row, "releaseAt")
                        ?.takeIf { it.isNotBlank() }
                        ?.let { "$it 自动公开" }
                        ?: "")
            ))
            panel.content.addView(button("解锁内容") { unlock(id, row.optInt("priceCoins"), panel) })
            panel.footer.visibility = android.view.View.VISIBLE
            panel.footer.addView(text("付费查看详情 · 仅供参考 · 不对结果做任何承诺", 11f))
            panel.footer.addView(button("${row.optInt("priceCoins")}彩币立即查看") {
                unlock(id, row.optInt("priceCoins"), panel)
            }.apply {
                setTextColor(android.graphics.Color.WHITE)
                background = NativeRecommendationStyle.rounded(host, NativeRecommendationStyle.red, 24)
                layoutParams = LinearLayout.LayoutParams(-1, dp(44))
            })
        } else {
            panel.content.addView(text(row.optString("content")))
            NativeRecommendationSocialData.optionalText(row, "imageUrl")
                ?.takeIf { it.isNotBlank() }?.let { image(panel, it, "推荐图片") }
            NativeRecommendationSocialData.resultDetail(row)
                .takeIf { it.isNotBlank() }?.let { panel.content.addView(text(it)) }
        }
        panel.content.addView(text("发布时间：${row.optString("createdAt")}", 12f))
        // Re-fetches the row and re-renders into the same panel instead of opening a new page.
        panel.content.addView(button("刷新详情") {
            panel.task {
                val updated = fresh(id)
                panel.content.removeAllViews()
                renderDetail(panel, updated)
            }
        })
        panel.content.addView(publishedActions(row, detailSource))
        panel.content.addView(button("转发") { forward(id) })
    }

    /**
     * The like handler refers to its own button, hence lateinit. isSelected holds the liked state
     * and is passed to like as the fallback for when the fresh row has no liked field.
     */
    fun publishedActions(row: JSONObject, source: String): android.view.View {
        val id = row.getLong("id")
        val key = if (source == "owner") "o" else "m"
        lateinit var likeButton: Button
        // The label combines the like or unlike action with the count, for example "点赞 3" when the
        // user has not liked the row yet.
        likeButton = button("${if (row.optBoolean("liked")) "取消点赞" else "点赞"} ${row.optInt("likeCount")}") { like(id, likeButton, likeButton.isSelected) }.apply {
            isSelected = row.optBoolean("liked")
        }
        return recommendationActions(listOf(
            likeButton,
            button("评论 ${row.optInt("commentCount")}") { comments(id) },
            button("打赏 ${row.optInt("supportCount")}") { support(id) },
            button("复制号码") { copyPublishedNumbers(id) },
            button("复制图片") { copyPublishedImage(id) },
            button("复制卡片") { copyShareCard(key, id.toString()) }
        ))
    }

    /**
     * Like and comment are always disabled for AI plans. The tip button is enabled only when a
     * support callback is given, which only officialActions does.
     */
    private fun aiActions(
        copyNumbers: () -> Unit,
        copyImage: () -> Unit,
        copyCard: () -> Unit,
        support: (() -> Unit)? = null
    ): android.view.View {
        val like = button("点赞") { }.apply { isEnabled = false }
        val comments = button("评论") { }.apply { isEnabled = false }
        val rewards = button("打赏") { support?.invoke() }.apply { isEnabled = support != null }
        return recommendationActions(listOf(
            like,
            comments,
            rewards,
            button("复制号码", copyNumbers),
            button("复制图片", copyImage),
            button("复制卡片", copyCard)))
    }

    /**
     * The copy actions check access on the stored record at tap time, not when the buttons are
     * built. The card key is the record id under kind "a".
     */
    fun officialActions(record: JSONObject): android.view.View {
        val id = record.getLong("id")
        val title = "AI 正式推荐 · ${NativeRecommendationNumbers.name(record)}"
        val choice = record.optJSONObject("snapshot")?.optJSONObject("current")?.optString("recommendationText").orEmpty()
        val meta = "第${record.optString("targetPeriod")}期 · ${record.optString("playKey")}"
        fun checkedChoice(): String {
            checkRecommendationAccess(record)
            return choice
        }
        return aiActions(
            { copyOnCurrentPage { copyNumberText(checkedChoice()) } },
            { copyOnCurrentPage { copyNumbersImage(title, meta, checkedChoice()) } },
            { copyShareCard("a", id.toString()) },
            { support(id, true) }
        )
    }

    /**
     * The share key joins gameKey, mode id and algorithmId with dots, and algorithmId defaults to
     * "stable"; for example, game "g" and mode "m" give "g.m.stable". A model without mode or
     * current throws while the buttons are being built.
     */
    fun trialActions(model: JSONObject): android.view.View {
        val mode = model.getJSONObject("mode")
        val current = model.getJSONObject("current")
        val key = listOf(model.getString("gameKey"), mode.getString("id"), model.optString("algorithmId", "stable")).joinToString(".")
        val title = model.optString("algorithmName", "AI 推荐")
        val meta = model.optString("gameName") + " · 第" + current.optString("targetPeriod") + "期 · " + mode.optString("name")
        fun checkedChoice(): String {
            checkRecommendationAccess(model)
            return current.optString("recommendationText")
        }
        return aiActions(
            { copyOnCurrentPage { copyNumberText(checkedChoice()) } },
            { copyOnCurrentPage { copyNumbersImage(title, meta, checkedChoice()) } },
            { copyShareCard("t", key) },
            null
        )
    }

    /**
     * Sports records use share kind "j" with the record's id read as a string, and their copied
     * image uses playKey as the meta line.
     */
    fun sportsActions(record: JSONObject): android.view.View = aiActions(
        {
            copyOnCurrentPage {
                checkRecommendationAccess(record)
                copyNumberText(record.optString("recommendationText"))
            }
        },
        {
            copyOnCurrentPage {
                checkRecommendationAccess(record)
                copyNumbersImage(record.optString("title"), record.optString("playKey"), record.optString("recommendationText"))
            }
        },
        { copyShareCard("j", record.getString("id")) },
        null
    )

    /**
     * Joins the share lines after dropping blank ones. The link is always the last line because it
     * is never blank, and forwardIntoChat relies on that to use it as the summary.
     */
    private fun officialText(record: JSONObject): String {
        val current = record.optJSONObject("snapshot")?.optJSONObject("current") ?: JSONObject()
        return listOf(
            "彩枢汇 · AI推荐",
            "第${record.optString("targetPeriod")}期 · ${record.optString("playKey")}",
            current.optString("recommendationText"),
            "赛果：${NativeRecommendationSocialData.result(record)}",
            current.optJSONObject("settlementRule")?.optString("text").orEmpty(),
            "数据截至${record.optString("sourcePeriod")}期 · 正式记录#${record.optLong("id")}",
            "历史统计仅供参考，不保证后续命中。",
            "${ServerConfig.origin(host)}/jingcai.html?source=ai&recGame=${record.optString("gameKey")}&recMode=${record.optString("modeId")}&officialRecord=${record.optLong("id")}"
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * The key is URI-encoded because trial keys can hold characters that are not valid in a path
     * segment.
     */
    private suspend fun shareCard(kind: String, key: String): NativeRecommendationExternalShare.Card {
        val response = request("/api/business/public/recommendation-shares/$kind/${Uri.encode(key)}")
        return NativeRecommendationExternalShare.Card.from(response)
    }

    private fun copyShareCard(kind: String, key: String) {
        copyOnCurrentPage {
            shareCard(kind, key).let { NativeRecommendationExternalShare.copy(host, it) }
        }
    }

    /**
     * The loading panel is dismissed only after the card has loaded; if loading fails, the error
     * stays on this panel's status.
     */
    private fun outboundShare(kind: String, id: Long) {
        val panel = Panel("转发推荐卡片")
        panel.status.text = "正在读取分享卡片"
        panel.task {
            val card = shareCard(kind, id.toString())
            panel.dialog.dismiss()
            NativeRecommendationExternalShare.show(host, card)
        }
    }

    /**
     * The loading page is dismissed after the official page has been opened on top of it, so there
     * is no gap with no page shown.
     */
    fun openSharedOfficial(id: Long) {
        val loading = Panel("AI 推荐详情")
        loading.status.text = "正在读取推荐"
        loading.task {
            official(request("/api/business/public/ai-recommendation/records/$id"))
            loading.dialog.dismiss()
        }
    }

    /**
     * Shows one official record with its copy and share actions. When freezeDeadline parses, a
     * footer countdown is refreshed every 60 s for as long as the page is current and showing, and
     * it ends when the page's jobs are cancelled on dismiss.
     */
    fun official(record: JSONObject) {
        val panel = Panel("方案详情")
        panel.status.text = ""
        val current = record.optJSONObject("snapshot")?.optJSONObject("current") ?: JSONObject()
        panel.content.addView(column().apply {
            addView(LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(text("AI  彩枢汇官方", 21f).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(followButton("algorithm:stable", "彩枢汇官方"))
            })
            addView(text("${record.optString("playKey")} · 第${record.optString("targetPeriod")}期正式方案", 14f))
            addView(text("每期在开奖前固定保存，开奖后按同一口径结算。", 12f))
        })
        panel.content.addView(NativeRecommendationStyle.period(host, record, true))
        panel.content.addView(text("策略简析", 18f))
        panel.content.addView(text(current.optJSONObject("reasons")?.optString("text").orEmpty()))
        current.optJSONObject("settlementRule")?.optString("text")?.takeIf { it.isNotBlank() }?.let {
            panel.content.addView(text(it, 13f))
        }
        panel.content.addView(text("数据截至：${record.optString("sourcePeriod")}期\n记录时间：${record.optString("createdAt")}", 12f))
        panel.content.addView(officialActions(record))
        panel.content.addView(button("转发卡片") { outboundShare("a", record.getLong("id")) })
        panel.footer.visibility = android.view.View.VISIBLE
        val countdown = text("", 13f).apply { setTextColor(NativeRecommendationStyle.red) }
        panel.footer.addView(countdown)
        // A missing or malformed deadline gives null, so the countdown line stays empty and no
        // loop is started.
        val deadline = runCatching { OffsetDateTime.parse(record.optString("freezeDeadline")).toInstant() }.getOrNull()
        deadline?.let {
            panel.task {
                while (current() && panel.dialog.isShowing) {
                    // For example, 3725 seconds left show as 1 hour and 2 minutes. At zero or
                    // below, the line switches to the settlement-pending text.
                    val seconds = java.time.Duration.between(Instant.now(), deadline).seconds
                    countdown.text = if (seconds > 0) "距离开奖${seconds / 3600}时${(seconds % 3600) / 60}分 · 固定截止 ${record.optString("freezeDeadline")}" else "开奖处理中，等待记录结算"
                    countdown.contentDescription = countdown.text
                    delay(60_000)
                }
            }
        }
        panel.footer.addView(button("转发推荐赚彩币") {
            forwardOfficial(record)
        }.apply {
            setTextColor(android.graphics.Color.WHITE)
            background = NativeRecommendationStyle.rounded(host, NativeRecommendationStyle.red, 24)
            layoutParams = LinearLayout.LayoutParams(-1, dp(44))
        })
    }

    /**
     * Opens a confirmation page for a positive price. Forwarding closes it and goes to the chat
     * forward flow. Paying posts the unlock, re-reads the row, re-renders the parent page, calls
     * onChanged and closes this page.
     */
    private fun unlock(id: Long, price: Int, parent: Panel) {
        require(price > 0)
        val panel = Panel("确认解锁推荐")
        panel.status.text = "本条推荐需要${price}彩币。可直接使用余额查看，或先转发到聊天获得奖励。奖励到账且余额足够后，再确认解锁。"
        panel.content.addView(text("微信支付商户尚未开通，当前使用平台彩币余额查看。", 12f))
        panel.content.addView(text("选择查看方式", 17f).apply { typeface = Typeface.DEFAULT_BOLD })
        val forwardChat = button("转发到聊天赚彩币") { }
        panel.content.addView(forwardChat)
        forwardChat.setOnClickListener {
            panel.dialog.dismiss()
            forward(id)
        }
        val pay = button("${price}彩币查看") { }
        panel.content.addView(pay)
        pay.setOnClickListener {
            // Disabled while the request runs so a second tap cannot send a second unlock. The
            // finally block turns it back on after a failure, which leaves the error in the
            // status.
            pay.isEnabled = false
            panel.task {
                try {
                    request(NativePublicEndpoints.unlockRecommendation(id), "POST", JSONObject())
                    val row = fresh(id)
                    parent.content.removeAllViews()
                    renderDetail(parent, row)
                    onChanged()
                    panel.dialog.dismiss()
                } finally {
                    pay.isEnabled = true
                }
            }
        }
    }

    /**
     * Opens the comment page. The reading flag blocks overlapping loads, posting keeps the
     * controls off while a post is in flight, and aiDraft marks text that came from the AI helper.
     * The controls stay disabled until the first load has finished.
     */
    fun comments(id: Long) {
        val panel = Panel("推荐评论")
        val list = column()
        val input = EditText(host).apply {
            hint = "围绕这条推荐发表评论"
            contentDescription = "推荐评论内容"
            minLines = 3
            filters = arrayOf(InputFilter.LengthFilter(1_000))
            appTextColor(this) { AppColors.text }
            isSaveEnabled = false
        }
        val aiDraft = Ref.BooleanRef()
        val reading = Ref.BooleanRef()
        val posting = Ref.BooleanRef()
        val refresh = button("刷新评论") { }
        val aiComment = button("AI辅助评论") { }
        val publishComment = button("发表评论") { }
        // The list, with a delete button on the current account's own comments, is read by
        // commentsRead; the controls are enabled only after a load and while no post is pending.
        fun read() {
            if (reading.element) return
            commentsRead(reading, refresh, panel, id, list, posting, aiComment, publishComment, input)
        }
        // Disables the controls while generating. It overwrites the input and marks the draft as
        // AI text, so a later publish adds the marker.
        fun ai() {
            commentsControls(aiComment, publishComment, input, false)
            panel.status.text = "正在生成AI辅助评论…"
            panel.task { commentsAiDraft(id, input, aiDraft, panel, posting, aiComment, publishComment) }
        }
        refresh.setOnClickListener { read() }
        // An empty input generates straight away. Existing text first needs confirmation on a
        // separate page, because generating replaces the draft.
        aiComment.setOnClickListener {
            if (input.text.isBlank()) {
                ai()
                return@setOnClickListener
            }
            val confirm = Panel("替换当前评论草稿")
            confirm.status.text = "生成后将替换当前输入框中的评论，确认继续？"
            confirm.content.addView(button("确认重新生成") {
                confirm.dialog.dismiss()
                ai()
            })
        }
        publishComment.setOnClickListener {
            val content = input.text.toString().trim()
            if (content.isBlank()) {
                input.error = "请填写评论内容"
                return@setOnClickListener
            }
            // AI drafts are sent with an 8-character marker prefix.
            if (content.length + (if (aiDraft.element && !content.startsWith("【AI辅助评论】")) 8 else 0) > 1_000) {
                input.error = "评论含标记最多1000字"
                return@setOnClickListener
            }
            posting.element = true
            commentsControls(aiComment, publishComment, input, false)
            panel.status.text = "正在发布评论…"
            panel.task {
                comment(aiDraft, content, id, input, posting, panel, reading, refresh, list, aiComment, publishComment)
            }
        }
        panel.content.addView(refresh)
        panel.content.addView(list)
        panel.content.addView(input)
        panel.content.addView(NativeRecommendationFlow(host).apply {
            addView(aiComment)
            addView(publishComment)
        })
        panel.content.addView(
            text("AI辅助内容会保留标记，生成后由当前账号确认发布。", 12f))
        commentsControls(aiComment, publishComment, input, false)
        read()
    }

    /**
     * Fetches the tip defaults first, then shows an editable comment and a confirm button labelled
     * with the coin amount. The official flag selects both the endpoints and the key prefix.
     */
    fun support(id: Long, official: Boolean = false) {
        val panel = Panel("打赏推荐")
        panel.task {
            val response = request(NativePublicEndpoints.recommendationSupport(official, id))
            panel.status.text = ""
            panel.content.addView(text("微信支付商户尚未开通，当前使用平台彩币余额；彩币不兑换现金，也不承诺任何收益。", 12f))
            val comment = EditText(host).apply {
                setText(response.optString("defaultComment"))
                isSaveEnabled = false
            }
            panel.content.addView(comment)
            // One idempotency key per pending attempt, kept until the server confirms it.
            val attemptKey = "${if (official) "a" else "m"}:$id"
            val confirm = button("使用${response.optInt("supportCoins")}彩币打赏") { }
            panel.content.addView(confirm)
            confirm.setOnClickListener {
                confirm.isEnabled = false
                panel.task {
                    try {
                        // Reuses the stored key for this target if one exists, so a retry after a
                        // failure or an unclear result sends the same key. A new key is saved
                        // before the first POST.
                        val requestId = attempts.getString(attemptKey, null)
                            ?: UUID.randomUUID().toString().also { attempts.edit().putString(attemptKey, it).apply() }
                        request(
                            NativePublicEndpoints.supportRecommendationCoins(official, id),
                            "POST",
                            JSONObject().put("comment", comment.text.toString()).put("idempotencyKey", requestId)
                        )
                        // The key is removed only after the server has answered successfully, so
                        // the next tip on the same target gets a fresh key.
                        attempts.edit().remove(attemptKey).apply()
                        onChanged()
                        panel.dialog.dismiss()
                    } finally {
                        confirm.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * Re-reads the row so the forward uses current data, and errors show on the loading page.
     */
    fun forward(id: Long) {
        val panel = Panel("转发推荐")
        panel.task {
            val row = fresh(id)
            forwardIntoChat(panel, row, "manual")
        }
    }

    private fun forwardOfficial(record: JSONObject) {
        val panel = Panel("转发AI推荐")
        panel.task { forwardIntoChat(panel, record, "official") }
    }

    /**
     * Derives the publisher kind ("ai", "owner" or "manual"), the summary link from the last share
     * line, and the reward endpoint. It closes the loading page before the platform share sheet
     * opens. The callback opens the outbound card page with kind "a", "o" or "m" to match.
     */
    private fun forwardIntoChat(panel: Panel, record: JSONObject, source: String) {
        val id = record.getLong("id")
        val official = source == "official"
        val publisherKind = if (official) "ai" else if (record.optString("publisherKind") == "owner") "owner" else "manual"
        val summary = if (official) officialText(record).lineSequence().last()
        else NativeRecommendationSocialData.shareText(
            ServerConfig.origin(host),
            record
        ).lineSequence().last()
        val title = if (official) "彩枢汇 AI 正式推荐" else record.optString("title")
        val reference = if (official)
            "第${record.optString("targetPeriod")}期 · ${record.optString("playKey")}"
        else listOf(
            record.optString("authorName"),
            record.optString("playKey"),
            "第${record.optString("issue")}期"
        ).joinToString(" · ")
        val path = if (official) "/api/business/ai-recommendation/records/$id/forward-reward"
            else "/api/business/recommendations/$id/forward-reward"
        panel.dialog.dismiss()
        NativePlatformShare.show(
            host, scope, publisherKind, title, summary, reference, path, identity.id, "微信 / QQ"
        ) { outboundShare(if (publisherKind == "ai") "a" else if (publisherKind == "owner") "o" else "m", id) }
    }

    /**
     * Returns a button; the panel and its data are only built when it is tapped. When
     * visibleAuthors is given, only listed authors are shown, at most 30 per tab. The status names
     * the tab through its pair in authorRankings, and first throws if the key is not there.
     */
    fun rankings(
        data: JSONObject,
        lottery: String,
        play: String,
        visibleAuthors: Set<Long>? = null
    ): android.view.View = button("查看作者排行榜") {
        val panel = Panel("作者排行榜")
        val ranks = data.optJSONObject("rankings") ?: JSONObject()
        val output = column()
        fun render(key: String) {
            output.removeAllViews()
            val array = ranks.optJSONArray(key)
            val items = array?.let { rows -> List(rows.length()) { rows.getJSONObject(it) } }.orEmpty()
                .filter { visibleAuthors == null || it.optLong("authorId") in visibleAuthors }
            panel.status.text = NativeRecommendationStyle.authorRankings
                .first { it.second == key }.first +
                " · 当前彩种与玩法 · ${items.size}位作者"
            if (items.isEmpty()) output.addView(text("当前筛选暂无公开发布者战绩"))
            items.take(30).forEach { rank ->
                output.addView(button("第${rank.getInt("rank")}名 · ${rank.getString("authorName")}") {
                    author(rank.getLong("authorId"), lottery, play)
                })
                output.addView(text(NativeRecommendationSocialData.profileText(rank), 13f))
                if (key == "recommendation")
                    output.addView(text("推荐评分：${rank.optDouble("recommendationScore")}", 12f))
            }
        }
        panel.content.addView(NativeRecommendationStyle.aiControls(
            host,
            NativeRecommendationStyle.authorRankings.map { entry -> entry.first to { render(entry.second) } },
            15f,
            true
        ))
        panel.content.addView(output)
        render("recommendation")
    }

    /**
     * Pages through an author's publications. cursor holds the next start offset, and null means
     * there are no more pages. A load from 0 rebuilds the profile section and clears the history;
     * later loads only append. The running flag drops taps that arrive while a load is in flight.
     */
    fun author(
        id: Long,
        lottery: String,
        play: String,
        publisherKind: String = "all"
    ) {
        val panel = Panel("彩迷详情")
        val stats = column()
        val history = column()
        val older = button("加载更多历史") { }
        val filter =
            "lottery=${URLEncoder.encode(lottery, "UTF-8")}" +
                "&playKey=${URLEncoder.encode(play, "UTF-8")}"
        var cursor: Int? = 0
        var running = false
        fun read() {
            val start = cursor ?: return
            if (running) return
            running = true
            older.isEnabled = false
            panel.task {
                try {
                    val playerEndpoint = NativePublicEndpoints.player(
                        id,
                        filter,
                        publisherKind,
                        start
                    )
                    val detail = request(playerEndpoint)

                    if (start == 0) {
                        stats.removeAllViews()
                        history.removeAllViews()
                        stats.addView(text(detail.getString("authorName"), 20f).apply { typeface = Typeface.DEFAULT_BOLD })
                        stats.addView(text(NativeRecommendationSocialData.profileText(detail)))
                        detail.optJSONObject("profile")?.optString("bio")?.takeIf { it.isNotBlank() }?.let {
                            stats.addView(text(it, 13f))
                        }
                        detail.optJSONObject("profile")
                            ?.let { NativeRecommendationSocialData.optionalText(it, "avatarUrl") }
                            ?.takeIf { it.isNotBlank() }?.let { image(panel, it, "发布者头像", stats) }
                    }
                    val publications = detail.getJSONArray("publications")
                    for (index in 0 until publications.length()) {
                        val publication = publications.getJSONObject(index)
                        history.addView(NativeRecommendationStyle.period(host, publication), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                        history.addView(publishedActions(publication, publication.optString("publisherKind", "manual")))
                    }
                    // The next cursor is kept only when hasMore is true and the value is positive.
                    // Otherwise it becomes null and the load-more button is hidden.
                    cursor = detail.optInt("nextCursor")
                        .takeIf { detail.optBoolean("hasMore") && it > 0 }
                    older.visibility = if (cursor == null) {
                        android.view.View.GONE
                    } else {
                        android.view.View.VISIBLE
                    }
                } finally {
                    running = false
                    older.isEnabled = true
                }
            }
        }
        panel.content.addView(button("刷新作者战绩") {
            // Resetting to 0 makes the next read rebuild the page, even after the history was
            // exhausted.
            cursor = 0
            read()
        })
        panel.content.addView(stats)
        panel.content.addView(history)
        panel.content.addView(older)
        older.setOnClickListener { read() }
        read()
    }

    /**
     * Reads the server's current like state and sends its opposite, so a stale button still
     * toggles relative to the server. The response must confirm the requested state before the
     * button label and count are updated.
     */
    private fun like(id: Long, button: Button, currentState: Boolean) {
        val panel = Panel("推荐点赞")
        button.isEnabled = false
        panel.task {
            try {
                val detail = fresh(id)
                val expected = !detail.optBoolean("liked", currentState)
                val response = request(
                    "/api/business/recommendations/$id/like",
                    "POST",
                    JSONObject().put("liked", expected)
                ).getJSONObject("recommendation")
                check(response.getBoolean("liked") == expected) { "点赞结果未确认，请刷新" }
                button.isSelected = expected
                button.text = "${if (expected) "取消点赞" else "点赞"} ${response.getInt("likeCount")}"
                panel.status.text = if (expected) "点赞成功" else "已取消点赞"
                onChanged()
            } finally {
                button.isEnabled = true
            }
        }
    }

    /**
     * Starts a coroutine in the shared scope rather than a panel task, so it is not cancelled by
     * closing a page. Its failures show as a Toast instead of a status line.
     */
    private inline fun copyOnCurrentPage(
        crossinline action: suspend () -> Unit
    ) {
        if (!current()) return
        scope.launch {
            try {
                requireCurrent()
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current()) {
                    Toast.makeText(host, e.message ?: "复制失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Copying is refused when the row is locked, needs a permission, or is archived; a missing
     * flag counts as false.
     */
    internal fun checkRecommendationAccess(detail: JSONObject) {
        check(
            !detail.optBoolean("locked") &&
                !detail.optBoolean("permissionRequired") &&
                !detail.optBoolean("archived")
        ) { "当前推荐内容不可复制" }
    }

    private fun copyPublishedNumbers(id: Long) {
        copyOnCurrentPage {
            val detail = fresh(id)
            checkRecommendationAccess(detail)
            copyNumberText(publishedNumbers(detail))
        }
    }

    private fun copyPublishedImage(id: Long) {
        copyOnCurrentPage {
            val detail = fresh(id)
            checkRecommendationAccess(detail)
            val title = NativeRecommendationNumbers.name(detail) +
                " · 第${detail.optString("issue")}期"
            copyNumbersImage(detail.optString("title"), title, publishedNumbers(detail))
        }
    }

    /**
     * With no non-empty groups, it falls back to the ticket description with its leading label
     * removed. One group gives its values separated by spaces. Several groups give one
     * "label：values" line each, for example "A：1 2\nB：3".
     */
    private fun publishedNumbers(detail: JSONObject): String {
        val groups = NativeRecommendationNumbers.predictions(detail)
            .filter { it.values.isNotEmpty() }
        return when {
            groups.isEmpty() -> NativeRecommendationTicketPresentation.describe(detail)
                .removePrefix("推荐号码：").trim()
            groups.size == 1 -> groups.single().values.joinToString(" ")
            else -> groups.joinToString("\n") { group ->
                "${group.label}：${group.values.joinToString(" ")}"
            }
        }
    }

    /**
     * Blank input throws, and copyOnCurrentPage shows that as a Toast.
     */
    internal fun copyNumberText(numbers: String) {
        if (numbers.isBlank()) throw IllegalStateException("没有可复制的推荐号码")
        clipboard("推荐号码", numbers)
        Toast.makeText(host, "推荐号码已复制", Toast.LENGTH_SHORT).show()
    }

    /**
     * The image is drawn on the Default dispatcher, and the account is checked again before it
     * reaches the clipboard, because the page may have gone stale while it was drawing.
     */
    internal suspend fun copyNumbersImage(title: String, meta: String, numbers: String) {
        if (numbers.isBlank()) throw IllegalStateException("没有可复制的推荐号码")
        val image = withContext(Dispatchers.Default) {
            numbersImage(title, meta, numbers)
        }
        requireCurrent()
        ImageClipboard.copy(host, listOf(image), "推荐图片")
        Toast.makeText(host, "推荐图片已复制", Toast.LENGTH_SHORT).show()
    }

    /**
     * Draws the title, meta line and numbers on a white card and writes it as a PNG that the
     * clipboard can offer.
     */
    private fun numbersImage(title: String, meta: String, numbers: String): Uri {
        val density = host.resources.displayMetrics.density
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = NativeRecommendationStyle.ink }
        val lines = listOf(title to 20f, meta to 14f) + numbers.lines().map { it to 18f }
        val width = (360 * density).toInt()
        val lineHeight = (30 * density).toInt()
        val bitmap = android.graphics.Bitmap.createBitmap(width, lineHeight * (lines.size + 1), android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        lines.forEachIndexed { index, (line, size) ->
            paint.textSize = size * density
            canvas.drawText(line, 16 * density, lineHeight * (index + 1).toFloat(), paint)
        }
        val png = java.io.ByteArrayOutputStream().use { output ->
            check(bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output)) { "推荐图片生成失败" }
            output.toByteArray()
        }
        return com.elvozo.app.ShareFileProvider.writeClipboardImage(host, png)
    }

    /**
     * Checks again just before writing, because it runs after awaited calls.
     */
    private fun clipboard(label: String, value: String) {
        requireCurrent()
        val manager = host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText(label, value))
    }

    /**
     * Adds the image view followed by a hint text; tapping the hint loads again. A failed load
     * puts the error on the panel status and leaves the hint in place, and a successful load
     * removes the hint.
     */
    internal fun image(panel: Panel, url: String, label: String, parent: LinearLayout = panel.content) {
        val hint = text("正在读取$label…", 12f)
        val view = ImageView(host).apply {
            contentDescription = label
            adjustViewBounds = true
            maxHeight = dp(320)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        parent.addView(view, LinearLayout.LayoutParams(-1, -2))
        parent.addView(hint)
        fun load() {
            panel.task {
                hint.text = "正在读取$label…"
                val bitmap = avatarLoader.bitmap(url) ?: throw IllegalStateException("${label}读取失败，点击重试")
                view.setImageBitmap(bitmap)
                parent.removeView(hint)
            }
        }
        hint.setOnClickListener { load() }
        load()
    }
}
