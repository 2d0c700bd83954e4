/*
 * Shows one of two admin screens, chosen by the "pricing" intent extra: a paged, filterable list
 * of recommendations that can be archived, restored or reopened for editing, or a flat list of AI
 * pricing policies that can be added or edited. Every read and write goes through data(), which
 * calls the API client and unwraps the JSON. While a request runs, lock() disables the shared
 * controls, and authorized gates every action until a load succeeds. rows and selected hold the
 * loaded records and checked ids, and render() rebuilds all cards from them. Each successful
 * mutation triggers a fresh load().
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

class NativeRecommendationManagementActivity : Activity() {
    /**
     * SupervisorJob stops one failed request from cancelling the scope. Dispatchers.Main.immediate
     * lets coroutine bodies update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Captured once when the activity is constructed. onResume compares it with the current
     * identity and finishes the screen if the account changed.
     */
    private val owner = AuthStore.snapshot()
    /**
     * Created lazily, so the client is built on first use after the activity has a context. With
     * retryOnConnectionFailure(false), OkHttp does not resend a request after a connection
     * failure, which matters for the POST calls.
     */
    private val api by lazy {
        NativeApiClient(
            this,
            OkHttpClient.Builder().retryOnConnectionFailure(false).build(),
            owner = owner,
        )
    }
    /**
     * Read from the intent on every access. In pricing mode the filter views are never
     * initialized, so every use of them is guarded by !pricing.
     */
    private val pricing: Boolean
        get() = intent.getBooleanExtra("pricing", false)
    /**
     * Parallel to gameNames by index: "all" at 0 maps to the first name. Lottery codes are turned
     * into display names through games.indexOf.
     */
    private val games = listOf("all", "fc3d", "pl3", "pl5", "kl8", "ssq", "dlt", "jc")
    private val gameNames = listOf("全部彩种", "福彩3D", "排列3", "排列5", "快乐8", "双色球", "大乐透", "竞彩")
    /**
     * Parallel to the state spinner labels built in onCreate, so a spinner position indexes
     * straight into this list.
     */
    private val states = listOf("all", "pending", "approved", "rejected", "withdrawn")
    private val rows = mutableListOf<JSONObject>()
    /**
     * A linked set keeps ids in the order they were checked, and archive(selected.toList()) sends
     * them in that order.
     */
    private val selected = linkedSetOf<Long>()
    /**
     * Every view here is enabled or disabled together by lock().
     */
    private val controls = mutableListOf<View>()
    private lateinit var body: LinearLayout
    private lateinit var game: Spinner
    private lateinit var state: Spinner
    private lateinit var search: EditText
    private lateinit var archived: CheckBox
    private lateinit var items: LinearLayout
    private lateinit var more: Button
    private lateinit var refresh: Button
    private lateinit var batch: Button
    private lateinit var status: TextView
    private var busy = false
    /**
     * beforeId for the next page, or null when there are no more pages. load(append = true) does
     * nothing while it is null.
     */
    private var cursor: Long? = null
    /**
     * Set true only after a successful load and cleared by any failed load or mutation. Batch,
     * detail, pricing edit and mutate actions all require it.
     */
    private var authorized = false
    /**
     * Snapshots of the filter views taken on a fresh load. Pages after the first reuse them even
     * if the views have since changed.
     */
    private var filterGame = "all"
    private var filterState = "all"
    private var filterSearch = ""
    private var filterArchived = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        body = column().apply {
            setPadding(dp(16), dp(12), dp(16), dp(24))
            appBackgroundColor { AppColors.page }
        }
        body.addView(button("返回") { finish() })
        body.addView(text(if (pricing) "AI推荐收费策略" else "推荐内容管理", 21f))
        body.addView(text("管理账号：${owner.userId} · ${AuthStore.userName()}", 13f))
        body.addView(
            text(
                if (pricing) "设置各彩种默认或指定玩法的AI收费、启停和公开时间。人工推荐价格在发布票面中设置。"
                else "归档后从公开列表移除，结算、战绩和审核历史保留。恢复后保留原审核状态；已审核票面冻结。",
                14f,
            ),
        )
        if (!pricing) {
            game = spinner(gameNames, "管理彩种")
            state = spinner(listOf("全部状态", "待审核", "已通过", "未通过", "已撤回"), "管理审核状态")
            // A restored game code is mapped back to a position. An unknown or missing code gives
            // indexOf -1, which coerceAtLeast turns into 0, meaning "all".
            game.setSelection(games.indexOf(savedInstanceState?.getString("game") ?: "all").coerceAtLeast(0))
            state.setSelection(states.indexOf(savedInstanceState?.getString("state") ?: "all").coerceAtLeast(0))
            archived = CheckBox(this).apply {
                this.text = "查看已归档"
                isChecked = savedInstanceState?.getBoolean("archived") ?: false
                appTextColor { AppColors.text }
            }
            search = field("搜索标题、期号或作者", savedInstanceState?.getString("search") ?: "", 100)
            body.addView(game)
            body.addView(state)
            body.addView(archived)
            body.addView(search)
            controls += listOf(game, state, archived, search)
        }
        refresh = button(if (pricing) "刷新收费策略" else "查询并刷新", ::load)
        body.addView(refresh)
        controls += refresh
        batch = button(if (pricing) "新增收费策略" else "归档所选推荐") { if (pricing) editPricing(null) else archive(selected.toList()) }
        body.addView(batch)
        controls += batch
        // Stays disabled until a load succeeds, because lock(false) is what re-evaluates it.
        batch.isEnabled = false
        status = text("", 14f)
        body.addView(status)
        items = column()
        body.addView(items)
        // Hidden until render() sees a non-null cursor.
        more = button("加载更多推荐") { load(append = true) }.also {
            it.visibility = View.GONE
            body.addView(it)
            controls += it
        }
        val scroll = ScrollView(this).apply { addView(body) }
        setContentView(scroll)
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding is the larger of the navigation bar and keyboard insets, e.g. 48 and
            // 800 give 800, so the last fields can scroll above the keyboard.
            scroll.setPadding(0, bars.top, 0, max(bars.bottom, keyboard.bottom))
            insets
        }
        load()
    }

    /**
     * Every call goes through the same activity-bound client, and the response body is unwrapped
     * by NativeRecommendationSocialData before callers read fields.
     */
    private suspend fun data(path: String, method: String = "GET", payload: JSONObject? = null): JSONObject {
        val response = api.request(path, method, payload)
        return NativeRecommendationSocialData.unwrap(response.json)
    }

    /**
     * Sets busy and toggles all controls. batch needs more than "not busy": the user must be
     * authorized and either be in pricing mode or be in the non-archived view with at least one id
     * selected.
     */
    private fun lock(value: Boolean) {
        busy = value
        controls.forEach { it.isEnabled = !value }
        batch.isEnabled = !value &&
            authorized &&
            (pricing || (!filterArchived && selected.isNotEmpty()))
    }

    /**
     * A fresh load resets the list and re-reads the filters, while an append keeps both and asks
     * for rows before cursor. The early return stops overlapping requests, which is why mutate
     * unlocks before calling load.
     */
    private fun load(append: Boolean = false) {
        if (busy || (append && cursor == null)) return
        // Filters are read only in management mode, since the spinners, search field and checkbox
        // exist only there.
        if (!append && !pricing) {
            filterGame = games[game.selectedItemPosition]
            filterState = states[state.selectedItemPosition]
            filterSearch = search.text.toString().trim()
            filterArchived = archived.isChecked
        }
        // Clearing selected here means a new query never archives ids from a previous result set.
        if (!append) {
            rows.clear()
            selected.clear()
            if (!pricing) batch.text = "归档所选推荐"
            items.removeAllViews()
            cursor = null
            more.visibility = View.GONE
        }
        lock(true)
        status.text = "正在读取…"
        scope.launch {
            try {
                val path = if (pricing) {
                    "/api/business/ai-recommendation-pricing"
                } else {
                    // Empty on the first page. After a page that returned nextBeforeId 120, this
                    // adds "&beforeId=120".
                    val before = cursor?.let { "&beforeId=$it" }.orEmpty()
                    "/api/business/recommendations" +
                        "?scope=admin&status=$filterState&lottery=$filterGame" +
                        "&archived=${if (filterArchived) 1 else 0}" +
                        "&search=${URLEncoder.encode(filterSearch, "UTF-8")}&limit=30$before"
                }
                val payload = data(path)
                authorized = true
                val page = payload.getJSONArray(if (pricing) "policies" else "recommendations").let { values ->
                    (0 until values.length()).map { values.getJSONObject(it) }
                }
                if (!pricing) {
                    // optLong yields 0 when the field is absent, and takeIf turns 0 or a negative
                    // value into null.
                    val next = payload.optLong("nextBeforeId").takeIf { it > 0L }
                    // A further page must start strictly before the current cursor.
                    require(!payload.getBoolean("hasMore") || (next != null && (cursor == null || next < cursor!!))) {
                        "管理列表分页位置无效，请刷新"
                    }
                    // When hasMore is false, cursor becomes null, which hides the more button and
                    // blocks further appends.
                    cursor = if (payload.getBoolean("hasMore")) next else null
                }
                rows.addAll(page)
                render()
                status.text = if (rows.isEmpty()) "没有符合条件的记录" else "已加载${rows.size}条${if (pricing) "策略" else "推荐"}"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                authorized = false
                status.text = message(error)
            } finally {
                lock(false)
            }
        }
    }

    /**
     * Rebuilds every card from rows on each call, including after an append, so the displayed list
     * always matches rows.
     */
    private fun render() {
        items.removeAllViews()
        rows.forEach { row ->
            val card = column().apply {
                setPadding(0, dp(12), 0, dp(12))
            }
            items.addView(card)
            if (pricing) {
                // A blank displayName falls back to the game name looked up through the parallel
                // lists.
                val game = row.optString("displayName").ifBlank { gameNames[games.indexOf(row.getString("lottery"))] }
                val play = row.optString("playKey").ifBlank { "全部玩法" }
                card.addView(text("$game · $play", 17f))
                card.addView(
                    text(
                        "${row.getInt("priceCoins")}彩币 · ${if (row.getBoolean("enabled")) "已启用" else "已停用"} · " +
                            "北京时间${row.getInt("releaseHour")}时公开",
                    ),
                )
                card.addView(
                    button("修改策略") { if (!busy && authorized) editPricing(row) },
                )
                // Pricing cards end here. Selection checkboxes and recommendation fields below
                // apply only in management mode.
                return@forEach
            }
            val id = row.getLong("id")
            // Archived rows get no checkbox, matching lock(), which keeps batch archiving disabled
            // in the archived view.
            if (!filterArchived) {
                card.addView(
                    CheckBox(this).apply {
                        this.text = "选择 #$id"
                        appTextColor { AppColors.text }
                        // The checked state is set before the listener is attached, so restoring a
                        // selection during render does not trigger the listener.
                        isChecked = id in selected
                        setOnCheckedChangeListener { _, checked ->
                            if (checked) selected += id else selected -= id
                            batch.text = "归档所选推荐（${selected.size}）"
                            // Calling lock with the current busy value re-evaluates whether batch
                            // can be enabled without changing the busy state.
                            lock(busy)
                        }
                    },
                )
            }
            card.addView(text("#$id ${row.getString("title")}", 17f))
            val author = row.optString("authorName")
            val lottery = gameNames[games.indexOf(row.getString("lottery"))]
            val issue = row.getString("issue")
            val play = row.getString("playKey")
            val review = row.getString("status").let(::stateName)
            // optInt gives 0 when the price is absent.
            val price = row.optInt("priceCoins")
            card.addView(text("$author · $lottery · 第${issue}期 · $play\n$review · ${price}彩币"))
            card.addView(button("查看票面与操作") { if (!busy && authorized) details(row) })
        }
        more.visibility = if (cursor == null) View.GONE else View.VISIBLE
    }

    private fun details(row: JSONObject) {
        val id = row.getLong("id")
        val title = row.optString("title")
        // Passes a copy parsed from the row's JSON text with archived forced to false, so the
        // object stored in rows is never changed.
        val selection = NativeRecommendationPresentation.selectionText(
            JSONObject(row.toString()).put("archived", false),
        )
        val content = row.optString("content")
        val review = row.getString("status").let(::stateName)
        val reason = row.optString("reviewNote")
        val layout = column().apply {
            addView(text("$title\n$selection\n$content\n审核：$review\n$reason"))
            if (filterArchived) {
                addView(
                    text(
                        "归档时间：${row.optString("deletedAt")}\n" +
                            "归档人：${row.optLong("deletedBy")}\n原因：${row.optString("deletionReason")}",
                    ),
                )
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("推荐 #$id")
            .setView(ScrollView(this).apply { addView(layout); setPadding(dp(16), 0, dp(16), 0) })
            .setNegativeButton("关闭", null)
            .create()
        // Restore is offered only in the archived view and not for rows whose isTest is true.
        if (filterArchived && !row.optBoolean("isTest")) {
            layout.addView(
                button("恢复推荐") {
                    dialog.dismiss()
                    AlertDialog.Builder(this)
                        .setMessage("确认恢复 #$id？原审核状态保留；已审核票面继续冻结。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认恢复") {
                            // Restore sends an empty JSON body. On success, mutate reloads the
                            // list.
                            _, _ -> mutate("/api/business/recommendations/$id/restore", JSONObject())
                        }.show()
                },
            )
        }
        if (!filterArchived) {
            layout.addView(button("归档推荐") { dialog.dismiss(); archive(listOf(id)) })
            // Only rejected or withdrawn rows can be reopened in the publish activity. Every other
            // status gets a frozen-ticket notice instead.
            if (row.getString("status") in listOf("rejected", "withdrawn")) {
                layout.addView(
                    button("修改并重新提交审核") {
                        dialog.dismiss()
                        startActivity(
                            Intent(this, NativeManualRecommendationPublishActivity::class.java)
                                .putExtra("editRecommendation", row.toString())
                                .putExtra("operating_identity_id", 0L)
                                .putExtra("recommendationPlatformOperator", true),
                        )
                    },
                )
            } else {
                layout.addView(
                    text("${row.getString("status").let(::stateName)}票面已冻结；可在推荐中心复用后逐期发布。"),
                )
            }
        }
        dialog.show()
    }

    /**
     * Asks for a reason before posting the ids to batch-delete.
     */
    private fun archive(ids: List<Long>) {
        if (busy || !authorized || ids.isEmpty()) return
        // The length filter caps input at 500 characters. The click handler enforces the
        // 2-character minimum after trimming.
        val reason = field("归档原因（2至500字）", "", 500)
        AlertDialog.Builder(this)
            .setTitle("归档${ids.size}条推荐")
            .setMessage("公开列表将移除所选推荐，历史和战绩保留，可在已归档中恢复。")
            .setView(reason)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认归档", null)
            .create().also { dialog ->
                dialog.setOnShowListener {
                    // The positive button is given a null listener in the builder and replaced
                    // here after show. The dialog therefore stays open when validation fails,
                    // instead of the default button dismissing it.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val value = reason.text.toString().trim()
                        if (value.length < 2) {
                            reason.error = "请填写至少2个字的归档原因"
                            return@setOnClickListener
                        }
                        dialog.dismiss()
                        mutate(
                            "/api/business/recommendations/batch-delete",
                            JSONObject().put("ids", JSONArray(ids)).put("reason", value),
                        )
                    }
                }
            }.show()
    }

    /**
     * A null existing creates a new policy. Otherwise the form is prefilled from that row.
     */
    private fun editPricing(existing: JSONObject?) {
        if (busy || !authorized) return
        val initialGame = existing?.optString("lottery") ?: "fc3d"
        // "all" is dropped, so dropdown positions sit one below games indices, e.g. "ssq" at games
        // index 5 becomes position 4. A missing or unknown lottery gives -2, which coerces to
        // position 0.
        val gameChoice = spinner(gameNames.drop(1), "策略彩种").apply {
            setSelection((games.indexOf(initialGame) - 1).coerceAtLeast(0))
        }
        val displayName = field(
            "策略名称",
            existing?.optString("displayName").orEmpty().ifBlank {
                if (initialGame == "jc") "AI竞彩参考" else "AI数字彩参考"
            },
            120,
        )
        val playKey = field(
            "指定玩法（留空为默认全部玩法）",
            existing?.optString("playKey").orEmpty(),
            80,
        )
        val price = field(
            "收费彩币（0至100000整数）",
            (existing?.optInt("priceCoins") ?: 0).toString(),
            6,
        )
        val releaseHour = field(
            "北京时间公开小时（0至23）",
            (existing?.optInt("releaseHour") ?: 21).toString(),
            2,
        )
        val enabled = CheckBox(this).apply {
            text = "启用策略"
            isChecked = existing?.optBoolean("enabled") ?: true
            appTextColor { AppColors.text }
        }
        val form = column().apply {
            listOf(gameChoice, displayName, playKey, price, releaseHour, enabled).forEach(::addView)
            // When editing, the game and play key cannot be changed. Only the name, price, hour
            // and enabled flag are editable.
            if (existing != null) {
                gameChoice.isEnabled = false
                playKey.isEnabled = false
            }
            addView(text("0彩币为免费。竞彩公开时间以最早赛事开赛前10分钟为准。"))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("保存AI收费策略")
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create()
        dialog.setOnShowListener {
            // Same keep-open pattern as archive. The +1 below maps the dropdown position back to a
            // games index.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    val draft = NativeRecommendationPricingDraft.payload(
                        games[gameChoice.selectedItemPosition + 1],
                        displayName.text.toString(),
                        playKey.text.toString(),
                        price.text.toString(),
                        releaseHour.text.toString(),
                        enabled.isChecked,
                    )
                    dialog.dismiss()
                    mutate("/api/business/ai-recommendation-pricing", draft)
                } catch (error: IllegalArgumentException) {
                    price.error = error.message
                }
            }
        }
        dialog.show()
    }

    /**
     * Posts a change and then reloads. lock(false) must come before load(), otherwise load's busy
     * check would return without refreshing.
     */
    private fun mutate(path: String, payload: JSONObject) {
        if (busy || !authorized) return
        lock(true)
        status.text = "正在保存…"
        scope.launch {
            try {
                data(path, "POST", payload)
                lock(false)
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed write clears authorized, which blocks further actions until a refresh
                // succeeds.
                status.text = "${message(error)}；请刷新核对记录后再操作"
                authorized = false
                lock(false)
            }
        }
    }

    /**
     * Prefers the structured API error message, then the exception's own message, then a generic
     * fallback.
     */
    private fun message(error: Exception): String = error.let { if (it is NativeApiException) it.error.message else it.message ?: "操作失败" }

    private fun column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun text(value: String, size: Float = 15f): TextView = TextView(this).apply {
        text = value
        textSize = size
        appTextColor { AppColors.text }
        // Selectable text lets ids, titles and reasons be copied.
        setTextIsSelectable(true)
    }

    private fun button(value: String, action: () -> Unit): Button = Button(this).apply {
        text = value
        appControlTheme()
        minHeight = dp(48)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(6) }
    }

    private fun spinner(values: List<String>, label: String): Spinner = Spinner(this).apply {
        contentDescription = label
        // The adapter needs the activity as its context, because inside apply `this` is the
        // Spinner.
        adapter = ArrayAdapter(this@NativeRecommendationManagementActivity, android.R.layout.simple_spinner_dropdown_item, values)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun field(hint: String, value: String, max: Int): EditText = EditText(this).apply {
        // Qualified because the hint parameter shadows the EditText property.
        this@apply.hint = hint
        contentDescription = hint
        setText(value)
        // Truncates input at max characters, e.g. 6 digits for a price and 2 for an hour.
        filters = arrayOf(InputFilter.LengthFilter(max))
        appTextColor { AppColors.text }
    }

    /**
     * Status codes without a mapping are shown unchanged.
     */
    private fun stateName(value: String): String = mapOf(
        "pending" to "待审核",
        "approved" to "已通过",
        "rejected" to "未通过",
        "withdrawn" to "已撤回",
    )[value] ?: value

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(16) = 16 × 2.75 + 0.5 = 44.5, which
     * truncates to 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    override fun onResume() {
        super.onResume()
        if (!AuthStore.isCurrentIdentity(owner)) finish()
    }

    /**
     * Saves filter codes rather than positions, and only in management mode, where those views
     * exist. onCreate maps the codes back to positions.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (!pricing) {
            outState.putString("game", games[game.selectedItemPosition])
            outState.putString("state", states[state.selectedItemPosition])
            outState.putString("search", search.text.toString())
            outState.putBoolean("archived", archived.isChecked)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Cancelling the scope stops pending requests from updating the views of a destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }
}
