/*
 * Shows a moderation queue of recommendation cases and publisher-application cases, fetched from
 * the business API, and submits approve, request-changes or reject decisions for them. onCreate
 * builds the view tree once. load then fetches a page of cases into loadedCases, and render
 * rebuilds every card from that list; further pages are requested with the nextBeforeId cursor. A
 * generation counter lets only the newest load touch the UI. The reviewing flag blocks loads,
 * filter switches and further decisions while a decision is being submitted. Filter choices
 * survive recreation through the saved state, and the screen closes on resume if the signed-in
 * identity has changed.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class NativeRecommendationReviewActivity : Activity() {
  /**
   * Main.immediate runs every coroutine body on the UI thread, so the mutable fields below are
   * only touched there. SupervisorJob keeps one failed child from cancelling the rest of the
   * scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Identity captured when the activity is constructed. The API client is bound to it, and
   * onResume compares the current login against it.
   */
  private val owner = AuthStore.snapshot()
  private val api by lazy { NativeApiClient(this, owner = owner) }
  /**
   * These views are assigned in buildUi, which must run before load, render or any helper that
   * touches them.
   */
  private lateinit var body: LinearLayout
  private lateinit var status: TextView
  private lateinit var items: LinearLayout
  private lateinit var more: Button
  private lateinit var refresh: Button
  private var loadJob: Job? = null
  /**
   * Bumped by every load and by onDestroy. A running load compares its captured token with this
   * value before it writes results or re-enables buttons.
   */
  private var generation = 0
  /**
   * The decision buttons of the cards currently shown. render refills this list so that
   * setActionsEnabled can toggle all of them at once.
   */
  private val actionButtons = mutableListOf<Button>()
  private val loadedCases = mutableListOf<JSONObject>()
  /**
   * Sent as beforeId for the next page. Null means there is no further page, which hides the more
   * button and makes an append load do nothing.
   */
  private var nextBeforeId: Long? = null
  /**
   * Totals reported by the server, shown in the heading; they are independent of how many cases
   * are loaded.
   */
  private var pendingCount = 0
  private var resolvedCount = 0
  /**
   * Both filter values are put verbatim into the queue query string.
   */
  private var contentKind = "all"
  private var reviewStatus = "pending"
  /**
   * True from the moment a decision is submitted until its response is handled.
   */
  private var reviewing = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Restores the filters after recreation; on a first start the defaults "all" and "pending"
    // apply.
    contentKind = savedInstanceState?.getString("contentKind") ?: "all"
    reviewStatus = savedInstanceState?.getString("reviewStatus") ?: "pending"
    buildUi()
    load()
  }

  private fun buildUi() {
    // Content draws edge to edge, so the inset listener below must pad the scroll view itself.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    body = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(16), dp(12), dp(16), dp(24))
      appBackgroundColor { AppColors.page }
      addView(button("返回") { finish() }, LinearLayout.LayoutParams(-2, -2))
      addView(label("人工推荐审核", 20f))
      addView(label("审核用户推荐和发布资格申请。人工推荐通过后才进入公开列表。", 14f))
      // A chip click stores the new filter and starts a full reload, which clears the current
      // cards.
      addView(filterRow(listOf("all" to "全部业务", "recommendation" to "推荐内容", "publisher_application" to "发布资格"), contentKind) { contentKind = it; load() })
      addView(filterRow(listOf("pending" to "待审", "resolved" to "已审"), reviewStatus) { reviewStatus = it; load() })
      refresh = button("刷新待审核") { load() }.also { addView(it, LinearLayout.LayoutParams(-2, -2)) }
      status = label("正在读取审核队列…", 14f).also { addView(it) }
      items = LinearLayout(this@NativeRecommendationReviewActivity).apply { orientation = LinearLayout.VERTICAL }
      addView(items)
      more = button("加载更多待审核") { load(append = true) }.also {
        it.visibility = View.GONE
        addView(it, LinearLayout.LayoutParams(-2, -2))
      }
    }
    val scroll = ScrollView(this).apply { addView(body) }
    setContentView(scroll)
    ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      // Bottom padding takes the larger of the navigation bar and the keyboard. For example, with
      // a 48px bar and an 800px keyboard, the content stops 800px above the screen bottom.
      val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()); scroll.setPadding(0, bars.top, 0, maxOf(bars.bottom, keyboard.bottom)); insets
    }
  }

  private fun load(message: String = "", append: Boolean = false) {
    // No reload while a decision is pending; review calls load itself once it finishes.
    if (reviewing) return
    // An append without a cursor returns before anything changes, so a late "more" click after the
    // last page is a no-op.
    val cursor = if (append) nextBeforeId ?: return else null
    // Responses from superseded loads are ignored by comparing this token.
    val token = ++generation
    // Cancels the previous request. The token still guards against any result from the older job
    // that reaches the UI.
    loadJob?.cancel()
    refresh.isEnabled = false
    // Everything stays disabled until the response is handled; the more button also keeps its old
    // visibility during an append.
    more.isEnabled = false; setActionsEnabled(false)
    // A full reload wipes the list before the request, so a failed refresh ends with an empty
    // queue.
    if (!append) { loadedCases.clear(); nextBeforeId = null; items.removeAllViews(); actionButtons.clear(); more.visibility = View.GONE }
    status.text = if (message.isBlank()) "正在读取审核队列…" else "$message\n正在刷新审核队列…"
    loadJob = scope.launch {
      // Cancellation is rethrown. API errors and parse or require failures become status text only
      // for the current token. The finally block re-enables refresh and more only for that token;
      // the decision buttons stay off until render recreates them.
      try {
        val response = api.request("/api/business/moderation/cases?status=$reviewStatus&scope=recommendations&limit=50&contentKind=$contentKind${cursor?.let { "&beforeId=$it" }.orEmpty()}")
        if (token != generation) return@launch
        // Accepts either a body wrapped as {"data": {...}} or a bare object holding the cases.
        val data = response.json as? JSONObject ?: error("审核响应格式错误"); val root = data.optJSONObject("data") ?: data; val array = root.optJSONArray("cases") ?: error("审核队列缺失")
        val parsed = (0 until array.length()).map { array.getJSONObject(it) }
        // A single case of any other content type rejects the whole page, and nothing from it is
        // added.
        require(parsed.all { it.optString("contentType") in listOf("recommendation", "publisher_application") }) { "审核队列范围错误，请刷新" }
        val hasMore = root.getBoolean("hasMore"); val nextCursor = root.optLong("nextBeforeId").takeIf { it > 0L }
        // When hasMore is set, the new cursor must be positive and strictly below the one just
        // used. After beforeId=120, a next cursor of 80 is accepted but 120 or 0 fails, so pages
        // cannot repeat or loop.
        require(!hasMore || (nextCursor != null && (cursor == null || nextCursor < cursor))) { "审核分页游标无效，请刷新" }
        // The cursor is kept only when the server says more pages exist; otherwise it is set to
        // null and render hides the more button.
        loadedCases += parsed; pendingCount = root.getInt("pendingCount"); resolvedCount = root.optInt("resolvedCount"); nextBeforeId = if (hasMore) nextCursor else null; render(message)
      } catch (error: CancellationException) { throw error } catch (error: NativeApiException) { if (token == generation) showLoadError(errorMessage(error, "审核")) } catch (error: Exception) { if (token == generation) showLoadError(error.message ?: "审核队列读取失败") } finally { if (token == generation) { refresh.isEnabled = true; more.isEnabled = true } }
    }
  }

  /**
   * Resets the same state as a full reload in load.
   */
  private fun clearQueue() { loadedCases.clear(); nextBeforeId = null; items.removeAllViews(); actionButtons.clear(); more.visibility = View.GONE }

  /**
   * After a failure, cards that were already loaded stay visible but locked; with none loaded, the
   * list is cleared and only the error shows.
   */
  private fun showLoadError(message: String) { if (loadedCases.isEmpty()) clearQueue(); status.text = if (loadedCases.isNotEmpty()) "$message\n已保留上次已加载记录；请刷新成功后继续审核。" else message; setActionsEnabled(false) }

  /**
   * Rebuilds every card from loadedCases, including after an append, so the number of panels
   * always equals loadedCases.size.
   */
  private fun render(message: String) {
    items.removeAllViews(); actionButtons.clear(); val count = if (reviewStatus == "resolved") resolvedCount else pendingCount
    val heading = if (reviewStatus == "resolved") "已审核 $count 条 · 已加载 ${loadedCases.size} 条" else "待审核推荐及资格申请 $count 条 · 已加载 ${loadedCases.size} 条"
    status.text = listOf(message, heading).filter { it.isNotBlank() }.joinToString("\n"); more.text = if (reviewStatus == "resolved") "加载更多审核记录" else "加载更多待审核"; more.visibility = if (nextBeforeId == null) View.GONE else View.VISIBLE
    // The empty notice appears only when nothing is loaded and no further page is expected.
    if (loadedCases.isEmpty() && nextBeforeId == null) items.addView(label("暂无待审核的推荐或资格申请。", 15f))
    for (item in loadedCases) {
      val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(12)); appBackgroundColor { AppColors.panel } }
      // contentAvailable defaults to false, so a case without that flag cannot be reviewed.
      val isRecommendation = item.optString("contentType") == "recommendation"; val payload = item.optJSONObject("contentData"); val available = item.optBoolean("contentAvailable", false)
      panel.addView(label("${if (isRecommendation) "推荐内容" else "发布资格申请"} #${item.optLong("id")} · ${item.optString("authorName", "用户")}", 16f))
      panel.addView(label("提交时间：${item.optString("createdAt")}", 13f))
      if (payload != null && isRecommendation) {
        val lottery = payload.optString("lottery"); panel.addView(label("${gameName(lottery)} · ${payload.optString("playKey")} · 第${payload.optString("issue")}期", 14f))
        panel.addView(label(payload.optString("title"), 17f)); panel.addView(label(selectionText(payload), 16f)); panel.addView(label(payload.optString("content"), 14f))
        panel.addView(label(if (payload.optInt("priceCoins") == 0) "价格：免费" else "价格：${payload.optInt("priceCoins")}彩币", 14f))
        // The text "null" is treated like a blank value, so no start time line is shown for it.
        payload.optString("eventStartAt").takeUnless { it.isBlank() || it == "null" }?.also { panel.addView(label("最早赛事开始时间：$it", 14f)) }
        payload.optString("imageUrl").takeUnless { it.isBlank() || it == "null" }?.also { imageUrl -> panel.addView(button("查看本版推荐图片") { NativeRecommendationImagePreview.show(this@NativeRecommendationReviewActivity, api, scope, imageUrl) }, LinearLayout.LayoutParams(-2, -2)) }
        // Provenance may sit at the top of the payload or inside selectionRules. Either may be a
        // JSON object or JSON text; jsonObject handles both.
        val provenance = jsonObject(payload.opt("aiProvenance")) ?: jsonObject(payload.opt("selectionRules"))?.optJSONObject("aiProvenance")
        // The algorithm name falls back to algorithmId when no name is present.
        if (provenance != null) panel.addView(label("AI来源：${provenance.optString("algorithmName", provenance.optString("algorithmId"))}\n数据截至${provenance.optString("sourcePeriod")}期，目标${provenance.optString("targetPeriod")}期\n来源快照：${provenance.toString(2)}", 13f))
        else panel.addView(label("来源：用户手工填写", 13f))
        panel.addView(button("查看完整推荐结构") { AlertDialog.Builder(this@NativeRecommendationReviewActivity).setTitle("推荐结构与来源").setMessage(payload.toString(2)).setPositiveButton("关闭", null).show() }, LinearLayout.LayoutParams(-2, -2))
      } else {
        panel.addView(label(item.optString("contentPreview").ifBlank { "原内容不可用" }, 14f))
      }
      item.optString("reason").takeIf { it.isNotBlank() }?.let { panel.addView(label("进入审核的原因：$it", 13f)) }
      if (reviewStatus == "resolved") {
        val decision = NativeRecommendationPresentation.decisionName(item.optString("decision"))
        val note = item.optString("reviewNote").ifBlank { "未填写" }
        val reviewedAt = item.optString("resolvedAt").ifBlank { "未记录" }
        val version = payload?.optInt("contentVersion", 1)?.toString() ?: "未记录"
        panel.addView(label("审核结果：$decision\n审核意见：$note\n审核时间：$reviewedAt\n内容版本：$version", 13f))
      }
      if (!available) panel.addView(label("原内容不存在，无法审核。请刷新队列。", 14f))
      if (isRecommendation && payload == null && available) panel.addView(label("推荐内容不完整，暂不能审核。请刷新或联系平台维护人员。", 14f))
      // Publisher applications only need the content to be available. Recommendations also need a
      // payload.
      val canReview = available && (!isRecommendation || payload != null)
      val buttons = LinearLayout(this@NativeRecommendationReviewActivity).apply { orientation = LinearLayout.VERTICAL }
      buttons.addView(button("审核通过") { openReview(item, "approved") }.also { it.isEnabled = canReview; actionButtons += it }, LinearLayout.LayoutParams(-2, -2))
      buttons.addView(button("要求修改") { openReview(item, "changes_requested") }.also { it.isEnabled = canReview; actionButtons += it }, LinearLayout.LayoutParams(-2, -2))
      buttons.addView(button("拒绝") { openReview(item, "rejected") }.also { it.isEnabled = canReview; actionButtons += it }, LinearLayout.LayoutParams(-2, -2))
      // Decision buttons are built and registered for resolved cases too, but only pending cards
      // attach them.
      if (reviewStatus == "pending") panel.addView(buttons)
      items.addView(panel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }
  }

  /**
   * Opens a confirmation dialog with a note field; submitting it calls review with the case id,
   * the decision and the trimmed note.
   */
  private fun openReview(item: JSONObject, decision: String) {
    if (reviewing) return
    val action = when (decision) { "approved" -> "审核通过"; "changes_requested" -> "要求修改"; else -> "拒绝" }
    val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), 0) }
    form.addView(label("$action · #${item.optLong("id")} · ${item.optString("authorName")}", 15f))
    form.addView(label(if (decision == "approved") "审核意见（选填，最多500字）" else "请输入具体原因（2至500字，提交后会记录给作者）", 14f))
    val input = EditText(this).apply { contentDescription = "审核意见"; minLines = 3; filters = arrayOf(InputFilter.LengthFilter(500)); appTextColor { AppColors.text } }
    form.addView(input)
    val container = ScrollView(this).apply { addView(form) }
    val dialog = AlertDialog.Builder(this).setTitle("确认$action").setView(container).setPositiveButton("确认$action", null).setNegativeButton("取消", null).create()
    dialog.setOnShowListener {
      // The listener is replaced after show, which stops the dialog's default auto-dismiss, so a
      // too-short reason keeps the dialog open and shows an error.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val note = input.text.toString().trim()
        // Non-approval decisions need at least 2 characters after trimming; the InputFilter caps
        // input at 500.
        if (decision != "approved" && note.length < 2) { input.error = "请输入至少2字的具体原因"; return@setOnClickListener }
        dialog.dismiss()
        review(item.optLong("id"), decision, note)
      }
    }
    dialog.show()
  }

  private fun review(id: Long, decision: String, note: String) {
    // optLong yields 0 for a missing id, which is refused here.
    if (id <= 0L || reviewing) return
    reviewing = true; refresh.isEnabled = false; more.isEnabled = false; setActionsEnabled(false)
    status.text = "正在提交 #$id 的审核决定…"
    // On failure, only refresh is re-enabled. The more button and decision buttons stay disabled
    // until a reload renders the queue again.
    scope.launch {
      try {
        val result = api.request("/api/business/moderation/cases/$id/review", "POST", JSONObject().put("decision", decision).put("reviewNote", note))
        val data = result.json as? JSONObject ?: error("审核响应无效，请刷新确认实际状态")
        val root = data.optJSONObject("data") ?: data
        // The decision counts as done only when the server returns ok and echoes the same
        // decision.
        require(root.optBoolean("ok") && root.optString("decision") == decision) { "审核结果未确认，请刷新队列" }
        // The flag must be cleared first, because load returns immediately while it is set. load
        // then reloads from the first page and shows the outcome message.
        reviewing = false
        load("已处理 #$id：${when (decision) { "approved" -> "通过"; "changes_requested" -> "要求修改"; else -> "拒绝" }}")
      } catch (error: CancellationException) { throw error } catch (error: NativeApiException) { status.text = errorMessage(error, "审核"); reviewing = false; refresh.isEnabled = true } catch (error: Exception) { status.text = error.message ?: "审核失败，请刷新确认实际状态"; reviewing = false; refresh.isEnabled = true }
    }
  }

  /**
   * Tries the selection shapes in order: no rules falls back to raw numbers; a "jingcai" rule type
   * uses the sports description; then positions, a zones array, a zones object, and finally a flat
   * values list.
   */
  private fun selectionText(item: JSONObject): String {
    val rules = jsonObject(item.opt("selectionRules")) ?: return "推荐号码：${item.opt("numbers")}"
    if (rules.optString("ruleType") == "jingcai") return NativeRecommendationSportsDraft.describe(rules)
    // The selection may be wrapped in a "recommendation" object or sit directly in the rules.
    val selection = rules.optJSONObject("recommendation") ?: rules
    selection.optJSONArray("positions")?.let { array ->
      return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        .sortedBy { it.getInt("position") }
        .joinToString("\n") { "第${it.optInt("position")}位：${arrayText(it.optJSONArray("values"))}" }
    }
    // A known zone order exists only for ssq and dlt. Unknown keys sort last and are shown under
    // their raw key. For example, dlt zones [back, front] print the front line first.
    val lottery = item.optString("lottery")
    val zoneLabels = when (lottery) {
      "ssq" -> linkedMapOf("red" to "红球", "blue" to "蓝球")
      "dlt" -> linkedMapOf("front" to "前区", "back" to "后区")
      else -> emptyMap()
    }
    selection.optJSONArray("zones")?.let { array ->
      return (0 until array.length()).map { array.getJSONObject(it) }
        .sortedBy { zoneLabels.keys.indexOf(it.getString("key")).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
        .joinToString("\n") { "${zoneLabels[it.getString("key")] ?: it.getString("key")}：${arrayText(it.optJSONArray("values"))}" }
    }
    selection.optJSONObject("zones")?.let { zones ->
      return zones.keys().asSequence().toList()
        .sortedBy { zoneLabels.keys.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
        .joinToString("\n") { "${zoneLabels[it] ?: it}：${arrayText(zones.optJSONArray(it))}" }
    }
    // An empty values list falls back to the item's numbers field.
    val values = arrayText(selection.optJSONArray("values")).ifBlank { item.opt("numbers")?.toString().orEmpty() }
    return "推荐号码：$values"
  }

  /**
   * Joins the array's elements with spaces; a null array gives an empty string.
   */
  private fun arrayText(array: JSONArray?): String = array?.let { values -> (0 until values.length()).joinToString(" ") { values.opt(it)?.toString().orEmpty() } }.orEmpty()

  /**
   * Accepts an embedded object or JSON text; text that fails to parse gives null.
   */
  private fun jsonObject(value: Any?): JSONObject? = when (value) {
    is JSONObject -> value
    is String -> runCatching { JSONObject(value) }.getOrNull()
    else -> null
  }

  /**
   * Unknown lottery codes are shown unchanged.
   */
  private fun gameName(value: String) = mapOf("fc3d" to "福彩3D", "pl3" to "排列3", "pl5" to "排列5", "kl8" to "快乐8", "ssq" to "双色球", "dlt" to "大乐透")[value] ?: value

  private fun errorMessage(error: NativeApiException, action: String): String {
    // A 403 response gets a permission prefix naming the action; other statuses show the server
    // message as is.
    return when (error.error.httpStatus) { 403 -> "当前账号没有${action}权限：${error.error.message}"; else -> error.error.message }
  }

  private fun setActionsEnabled(enabled: Boolean) {
    actionButtons.forEach { it.isEnabled = enabled }
  }

  /**
   * Builds a horizontally scrolling row of chips. The selected look is repainted on all siblings
   * by hand, and clicks are ignored while a decision is pending.
   */
  private fun filterRow(options: List<Pair<String, String>>, selected: String, action: (String) -> Unit): View {
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
    }
    options.forEach { (value, text) ->
      val chip = button(text) { }.apply {
        isSelected = value == selected
        appBackgroundColor { if (isSelected) AppColors.primary else AppColors.panel }
        appTextColor { if (isSelected) Color.WHITE else AppColors.text }
        setOnClickListener {
          if (reviewing) return@setOnClickListener
          for (index in 0 until row.childCount) {
            // Every child of the row is a Button added below, so the cast holds.
            val child = row.getChildAt(index) as Button
            child.isSelected = child == this
            child.appBackgroundColor { if (child.isSelected) AppColors.primary else AppColors.panel }
            child.appTextColor { if (child.isSelected) Color.WHITE else AppColors.text }
          }
          action(value)
        }
      }
      row.addView(chip, LinearLayout.LayoutParams(-2, -2))
    }
    return HorizontalScrollView(this).apply {
      addView(row)
    }
  }

  private fun button(text: String, action: () -> Unit): Button {
    return Button(this).apply {
      appControlTheme()
      this.text = text
      minHeight = dp(48)
      // The action runs on every click; no enabled-state or reviewing check happens here.
      setOnClickListener { action() }
    }
  }

  private fun label(value: String, size: Float = 15f): TextView {
    return TextView(this).apply {
      text = value
      textSize = size
      appTextColor { AppColors.text }
      setPadding(0, dp(5), 0, dp(5))
      setTextIsSelectable(true)
    }
  }

  /**
   * Rounds half up. For example, 5dp at density 1.5 gives 7.5 + 0.5, which becomes 8px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

  /**
   * Closes the screen if another account signed in while it was in the background.
   */
  override fun onResume() { super.onResume(); if (!AuthStore.isCurrentIdentity(owner)) finish() }

  /**
   * Only the two filters are saved; the loaded cases are fetched again after recreation.
   */
  override fun onSaveInstanceState(outState: Bundle) { outState.putString("contentKind", contentKind); outState.putString("reviewStatus", reviewStatus); super.onSaveInstanceState(outState) }

  /**
   * The bump comes before cancel, so any load still in flight fails its token check and leaves the
   * views alone.
   */
  override fun onDestroy() { generation++; scope.cancel(); super.onDestroy() }
}
