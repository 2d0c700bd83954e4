/*
 * The recommendation center: in mode "manual-recommend" the community list of published manual
 * recommendations (play filter, order, author board, followed authors), in mode "my-published"
 * the signed-in publisher's own rows with version history and withdraw. Cards open the community
 * pages of NativeRecommendationCommunity, which this screen hosts.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.elvozo.app.chat.net.AuthStore

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * One activity serves both modes, which are read from the "mode" extra. The action bar, filters,
 * status line and list containers are built once in onCreate, and render empties and refills them
 * on every load. The scope, api and actionPending members are internal so that the community and
 * withdraw helpers can share them.
 */
class NativeRecommendationActivity : Activity() {
    companion object {
        /**
         * Only the value "my-published" selects the publisher's own rows. Any other value,
         * including a missing extra, shows the public community list.
         */
        fun intent(context: Context, mode: String): Intent =
            Intent(context, NativeRecommendationActivity::class.java).putExtra("mode", mode)
    }

    /**
     * Dispatchers.Main.immediate lets coroutine bodies write to views directly. With
     * SupervisorJob, one failed request does not cancel its siblings. onDestroy cancels the whole
     * scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The account is captured once, when the activity is constructed. The same value is then
     * handed to identity, api and community.
     */
    private val owner = AuthStore.snapshot()
    private val identity by lazy { NativeRecommendationIdentity(this, owner) }
    /**
     * The client is created on the first request and is always wrapped by identity.client.
     */
    internal val api by lazy { identity.client(NativeApiClient(this, owner = owner)) }
    /** True while a withdraw is in flight; the withdraw request clears it and reloads. */
    internal var actionPending = false
    /**
     * This getter reads the intent on every access; it stores no flag.
     */
    private val mine get() = intent.getStringExtra("mode") == "my-published"
    private lateinit var community: NativeRecommendationCommunity
    private lateinit var discovery: NativeRecommendationDiscovery
    private lateinit var actions: LinearLayout
    private lateinit var filters: LinearLayout
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    /**
     * The filter and order survive reloads. render resets play to "all" when a new snapshot no
     * longer offers it.
     */
    private var play = "all"
    /**
     * This must be one of the four labels listed in render, since the label itself is what
     * sortedManual receives.
     */
    private var order = "默认排序"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback lets community pages trigger a reload. community and discovery have to
        // exist before the first load, because render calls into both.
        community = NativeRecommendationCommunity(this, owner, scope) { load() }
        discovery = NativeRecommendationDiscovery(this, scope)
        val body = column().apply { setPadding(dp(12), dp(12), dp(12), dp(24)); setBackgroundColor(NativeRecommendationStyle.page) }
        body.addView(NativeRecommendationStyle.pill(this, "‹ 返回") { finish() })
        body.addView(NativeRecommendationStyle.heading(this, if (mine) "我的发布" else "人工推荐", 20f))
        body.addView(TextView(this).apply { text = identity.label(); textSize = 12f; setTextColor(NativeRecommendationStyle.muted) })
        if (!mine) {
            // "我的关注" is offered only in community mode.
            body.addView(NativeRecommendationStyle.actionBar(this, listOf("我的关注" to { community.savedAuthors("all") })))
        }
        actions = column()
        body.addView(actions)
        filters = column()
        status = TextView(this).apply { text = "正在读取…"; setTextColor(NativeRecommendationStyle.ink) }
        list = column()
        body.addView(filters)
        body.addView(status)
        body.addView(list)
        setContentView(ScrollView(this).apply { addView(body) })
        // The first read happens here; later reads come from the reload callback and the withdraw
        // flow.
        load()
    }

    /** Reads the list again and renders it under the current play filter and order. */
    fun load() {
        // While a withdraw is pending, reloads are dropped so the list is not repainted
        // mid-action. The withdraw request does its own reload afterwards.
        if (actionPending) return
        scope.launch {
            try {
                // A single request of at most 30 rows, with scope "mine" or "public" decided by
                // the mode.
                val response = api.request("/api/business/recommendations?scope=${if (mine) "mine" else "public"}&limit=30")
                // The unwrapped root supplies permissions and the author board, while the parsed
                // snapshot supplies the items and plays.
                val root = NativeRecommendationSocialData.unwrap(response.json)
                val snapshot = NativeRecommendationData.parse(response)
                render(snapshot, root)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On any other failure only the status text changes, and the previously rendered
                // list stays.
                status.text = error.message ?: "推荐读取失败，请重试"
            }
        }
    }

    private fun render(snapshot: NativeRecommendationSnapshot, root: JSONObject) {
        actions.removeAllViews()
        // Publishing, review and management are offered as the server's permissions for this user allow; a user
        // who may not publish yet applies on the publish screen.
        val permissions = root.optJSONObject("permissions") ?: JSONObject()
        val publisher = permissions.optBoolean("canPublish")
        // listOfNotNull drops every entry whose takeIf failed. For example, a signed-in user
        // without canPublish gets only "申请发布资格". A signed-out user gets no publish entry at all. A
        // publisher gets "发布推荐" plus "我的发布".
        if (!mine) actions.addView(NativeRecommendationStyle.actionBar(this, listOfNotNull(
            (if (publisher) "发布推荐" else "申请发布资格").let { it to { open(Intent(this, NativeManualRecommendationPublishActivity::class.java)) } }
                .takeIf { snapshot.authenticated },
            ("我的发布" to { open(NativeRecommendationActivity.intent(this, "my-published")) }).takeIf { publisher },
            ("推荐审核" to { open(Intent(this, NativeRecommendationReviewActivity::class.java)) }).takeIf { permissions.optBoolean("canReview") },
            ("推荐管理" to { open(Intent(this, NativeRecommendationManagementActivity::class.java)) }).takeIf { permissions.optBoolean("canManage") },
            ("AI收费策略" to { open(Intent(this, NativeRecommendationManagementActivity::class.java).putExtra("pricing", true)) })
                .takeIf { permissions.optBoolean("canManage") }
        )))
        filters.removeAllViews()
        val plays = listOf("all") + snapshot.availablePlays
        // Example: play was "ssq" but the new snapshot has no ssq rows, so the filter falls back
        // to "all" and plays.indexOf never returns -1 here.
        if (play !in plays) play = "all"
        // Choosing a play or an order re-renders from the same snapshot and root, without a new
        // request.
        filters.addView(NativeRecommendationStyle.aiControls(this, plays.map { key ->
            (if (key == "all") "全部玩法" else key) to { play = key; render(snapshot, root) }
        }, 14f, initialSelection = plays.indexOf(play)))
        val orders = listOf("默认排序", "最新发布", "连红优先", "命中率优先")
        filters.addView(NativeRecommendationStyle.aiControls(this, orders.map { key ->
            key to { order = key; render(snapshot, root) }
        }, 14f, initialSelection = orders.indexOf(order)))
        // The play filter runs first, and sortedManual then orders the remaining rows by the
        // chosen label, with root passed along.
        val items = NativeRecommendationData.sortedManual(
            snapshot.items.filter { play == "all" || it.playKey == play }, root, order)
        // Blank parts are dropped. With an empty risk notice and 3 rows the status reads "共3条推荐";
        // with no rows it reads "暂无推荐".
        status.text = listOf(snapshot.riskNotice, if (items.isEmpty()) "暂无推荐" else "共${items.size}条推荐")
            .filter { it.isNotBlank() }.joinToString("\n")
        list.removeAllViews()
        // The author board receives the distinct author ids of the rows now visible. Tapping an
        // author opens that author's page under the current play.
        if (!mine) list.addView(discovery.authors(root, items.map { it.authorId }.toSet()) { author ->
            community.author(author.optLong("authorId"), "all", play)
        })
        items.forEach { item ->
            val raw = JSONObject(item.rawJson)
            // This local actions shadows the field of the same name. In mine mode each card gets a
            // status line and its own action bar; otherwise the community builds the actions from
            // the raw row.
            val actions = if (mine) column().apply {
                addView(TextView(this@NativeRecommendationActivity).apply {
                    // Status and review note are joined with " · ", and an empty note is omitted.
                    text = listOf("状态：${item.status}", item.reviewNote).filter { it.isNotBlank() }.joinToString(" · ")
                })
                // A rejected or withdrawn row can be edited and sent to review again; any row can be
                // reused as the draft of a new publication.
                addView(NativeRecommendationStyle.actionBar(this@NativeRecommendationActivity, listOfNotNull(
                    "版本记录" to { history(item) },
                    ("撤回" to { withdraw(item) }).takeIf { item.status in setOf("pending", "approved") },
                    ("修改并重新提交" to { publish("editRecommendation", item) }).takeIf { item.status in setOf("rejected", "withdrawn") },
                    "复用发布" to { publish("reuseRecommendation", item) }
                )))
            } else community.publishedActions(raw, raw.optString("publisherKind", "manual"))
            // Tapping a card opens the detail page with the row's publisherKind exactly as stored
            // in raw.
            list.addView(discovery.publishedCard(item, actions) { community.detail(item.id, raw.optString("publisherKind")) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
    }

    /**
     * Every screen opened from here passes through identity.inherit first.
     */
    private fun open(next: Intent) = startActivity(identity.inherit(next))

    private fun withdraw(item: NativeRecommendationItem) {
        // A second withdraw tap is ignored while one is still running.
        if (actionPending) return
        AlertDialog.Builder(this).setTitle("撤回推荐").setMessage("撤回后其他用户将不再看到「${item.title}」。")
            .setNegativeButton("取消", null)
            .setPositiveButton("撤回") { _, _ ->
                actionPending = true
                // actionPending is set before the launch, so any load() arriving in between
                // returns early until the withdraw request clears the flag.
                scope.launch { confirmWithdrawRequest(item) }
            }.show()
    }

    private fun publish(extra: String, item: NativeRecommendationItem) {
        // The whole raw row goes along under either "editRecommendation" or "reuseRecommendation",
        // which is how the publish screen receives it.
        startActivity(identity.inherit(Intent(this, NativeManualRecommendationPublishActivity::class.java).putExtra(extra, item.rawJson)))
    }

    private fun history(item: NativeRecommendationItem) {
        val panel = column().apply { setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val lines = TextView(this).apply { text = "正在读取版本记录…"; setTextIsSelectable(true) }
        val more = Button(this).apply { text = "更多记录"; visibility = View.GONE }
        // The cursor starts as null. It is a mutable box so that the first read and every "更多记录"
        // tap share and advance the same paging position, together with entries.
        val cursor = Ref.ObjectRef<Long?>()
        val entries = mutableListOf<String>()
        panel.addView(lines)
        panel.addView(more)
        more.setOnClickListener {
            // The button is disabled so that two page reads cannot run at once.
            more.isEnabled = false
            scope.launch { readHistory(item, cursor, entries, lines, more, panel) }
        }
        // The dialog appears before the first read finishes, showing the loading text until
        // readHistory replaces it.
        AlertDialog.Builder(this).setTitle("版本记录").setView(ScrollView(this).apply { addView(panel) })
            .setPositiveButton("关闭", null).show()
        scope.launch { readHistory(item, cursor, entries, lines, more, panel) }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Rounds to the nearest pixel. Example: 12 dp at density 2.625 gives 31.5 + 0.5 = 32.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + .5f).toInt()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the purchase request refreshes the trial state. Every result is also passed to the
        // external share handler.
        if (requestCode == NativeRecommendationCommunity.REQUEST_PERMISSION_PURCHASE) community.refreshTrial()
        NativeRecommendationExternalShare.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The community is closed before the scope is cancelled.
        community.close()
        scope.cancel()
        super.onDestroy()
    }
}
