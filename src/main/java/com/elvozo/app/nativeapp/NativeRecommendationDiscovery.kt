/*
 * Builds the recommendation discovery screens as Android view trees made in code from JSON data:
 * an AI strategy panel, cards for published recommendations, a fan banner and an author
 * leaderboard. Small private helpers make styled rows, columns, text, chips and card parts, and
 * the public builders put them together, with sizes going through dp and most colours and shapes
 * through NativeRecommendationStyle. The AI panel and the author board each keep local mutable
 * state, such as the chosen ranking, an algorithm filter or a ranking key. A nested showRows
 * function captures that state, clears its containers and rebuilds them, and every control changes
 * the state and then calls showRows again. Navigation is left to the caller through the lambdas
 * passed in.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import com.elvozo.app.chat.ui.widget.ConversationAvatarLoader

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the host activity for building views and the scope that it hands on to avatar loading; the
 * lazily made avatar loader is its only retained state.
 */
internal class NativeRecommendationDiscovery(private val host: Activity, private val scope: CoroutineScope) {
    /**
     * Lazy, so the loader is only built when a published card or author row first needs an account
     * avatar; all of them then share this one instance.
     */
    private val avatarLoader by lazy { ConversationAvatarLoader(host, scope) }
    private val red = NativeRecommendationStyle.red;  private val ink = NativeRecommendationStyle.ink;  private val muted = NativeRecommendationStyle.muted
    private fun dp(value: Int) = NativeRecommendationStyle.dp(host, value);  private fun col() = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Defaults to 14sp ink text with font padding off and 4dp of vertical padding; callers that
     * need tighter spacing call setPadding again after creation.
     */
    private fun text(value: String, size: Float = 14f, color: Int = ink, bold: Boolean = false) = TextView(host).apply { text = value; textSize = size; setTextColor(color); includeFontPadding = false; if (bold) typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(4), 0, dp(4)) }
    /**
     * Adds the child at full width (-1) and wrap-content height (-2), with a bottom margin of gap
     * dp, 8 by default.
     */
    private fun add(parent: LinearLayout, child: View, gap: Int = 8) { parent.addView(child, LinearLayout.LayoutParams(-1, -2). apply { bottomMargin = dp(gap) }) }
    private fun card() = NativeRecommendationStyle.card(host)
    private fun horizontal(content: View) = HorizontalScrollView(host).apply { isHorizontalScrollBarEnabled = false; addView(content) }
    /**
     * Non-AI avatars show the first character of the name; take(1) of an empty name gives "",
     * which ifBlank swaps for the fallback character.
     */
    private fun avatar(name: String, aiCard: Boolean = true) = text(if (aiCard) "AI" else name.take(1).ifBlank { "彩" }, if (aiCard) 17f else 17f, if (aiCard) Color.rgb(63,102,173) else red, true).apply { gravity = Gravity.CENTER; background = NativeRecommendationStyle.rounded(host, if (aiCard) 0xFFE9EFFF.toInt() else 0xFFFFEEE7.toInt(), 40) }
    /**
     * The 18x3dp underline is always added and is only transparent when unselected, so selected
     * and unselected tabs keep the same height; only the title text takes clicks.
     */
    fun tab(title: String, selected: Boolean, action: () -> Unit): View = col().apply {
        gravity = Gravity.CENTER
        addView(text(title, 18f, if (selected) red else ink, true).apply { setPadding(dp(10),dp(12),dp(10),dp(9)); setOnClickListener { action() } ; contentDescription = title })
        addView(View(host).apply { setBackgroundColor(if (selected) red else Color.TRANSPARENT) }, LinearLayout.LayoutParams(dp(18), dp(3)))
    }
    private fun chip(value: String, selected: Boolean = false, color: Int = ink, action: () -> Unit): View = text(value, 13f, if (selected) red else color).apply { gravity = Gravity.CENTER; setPadding(dp(12), dp(8), dp(12), dp(8)); background = NativeRecommendationStyle.rounded(host, if (selected) 0xFFFFEEEE.toInt() else 0xFFF7F7F7.toInt(), 24); contentDescription = value; setOnClickListener { action() } }
    /**
     * Clamps to [0,1] before scaling, so 0.456 gives "46%", 1.3 gives "100%" and -0.2 gives "0%".
     */
    private fun pct(value: Double) = String.format(Locale.CHINA, "%.0f%%", value.coerceIn(0.0,1.0)*100)
    /**
     * metric is the summary key that rows are sorted by and tie breaks equal values; for example
     * HIT_STREAK sorts by currentHitStreak and then by maxHitStreak.
     */
    private enum class Ranking(val title: String, val metric: String, val tie: String){RECOMMENDATION("推荐榜","wilsonLowerBound","tested"),HIT_STREAK("连红榜","currentHitStreak","maxHitStreak"),HIT_RATE("命中率","hitRate","tested"),MISS_STREAK("连挂榜","currentMissStreak","maxMissStreak")}
    /**
     * The model itself comes first, followed by each variant that is a JSON object. distinctBy
     * keeps the first of each algorithmId, so the top-level model wins over a variant with the
     * same id, and entries with no algorithmId all map to "" and collapse into one.
     */
    fun candidates(model: JSONObject): List<JSONObject> {
        val variants = model.optJSONArray("strategyVariants") ?: JSONArray()
        return (listOf(model) + List(variants.length()) { variants.optJSONObject(it) }.filterNotNull())
            .distinctBy { it.optString("algorithmId") }
    }
    fun ai(model: JSONObject, params: () -> Unit, mode: () -> Unit, detail: (JSONObject) -> Unit, recommendationActions: (JSONObject) -> View, history: () -> Unit): View = col().apply {
        val all = candidates(model); val current = model.optJSONObject("current") ?: JSONObject()
        val game = model.optString("gameName"); val issue = current.optString("targetPeriod"); val date = current.optString("targetDate")
        add(this, banner("AI","星海台 $game · ${NativeRecommendationSocialData.issueWithDate(issue,date)}",
            "AI策略 · 本期方案","${all.size}种算法 · 同玩法历史数据分析"))
        // These vars are captured by showRows and by the control lambdas below; a change is only
        // shown when showRows runs again.
        var ranking = Ranking.RECOMMENDATION; var algorithmFilter: String? = null
        val board = card(); board.setPadding(dp(8),dp(10),dp(8),dp(10))
        val topRow = row(); val topList = col()
        // Rebuilds two containers: topRow holds at most five tiles for tested candidates, and
        // topList holds one full card for every filtered candidate.
        fun showRows() {
            topRow.removeAllViews(); topList.removeAllViews()
            // A null filter keeps all candidates; otherwise only those whose algorithmId matches
            // are kept, in both topRow and topList.
            val filtered = all.filter { algorithmFilter == null || it.optString("algorithmId") == algorithmFilter }
            // Pinned main recommendation first, then tested algorithms, then the ranking metric and its tie-breaker
            val rows = filtered.sortedWith(
                compareByDescending<JSONObject> { ranking == Ranking.RECOMMENDATION && it === model }
                    .thenByDescending { (it.optJSONObject("summary")?.optInt("tested") ?: 0) > 0 }
                    .thenByDescending { it.optJSONObject("summary")?.optDouble(ranking.metric,0.0) ?: 0.0 }
                    .thenByDescending { it.optJSONObject("summary")?.optDouble(ranking.tie,0.0) ?: 0.0 })
            // Untested candidates sort after tested ones and are dropped here, so they never get a
            // tile but still get a card in topList.
            val ranked = rows.filter { (it.optJSONObject("summary")?.optInt("tested") ?: 0) > 0 }
            // With RECOMMENDATION the tiles are ordered by wilsonLowerBound but display hitRate;
            // streak values are truncated, so 3.0 becomes "3连中".
            ranked.take(5).forEach { item ->
                val s = item.optJSONObject("summary") ?: JSONObject(); val value = s.optDouble(ranking.metric,0.0)
                val name = item.optString("algorithmName"); val display = when(ranking){
                    Ranking.RECOMMENDATION -> pct(s.optDouble("hitRate",0.0)); Ranking.HIT_RATE -> pct(value)
                    Ranking.HIT_STREAK -> "${value.toInt()}连中"; Ranking.MISS_STREAK -> "${value.toInt()}连挂" }
                val tile = col().apply {
                    gravity = Gravity.CENTER; setPadding(dp(2),dp(4),dp(2),dp(4)); minimumWidth = dp(58); minimumHeight = dp(74)
                    background = NativeRecommendationStyle.rounded(host, 0xFFFAFBFF.toInt(), 8)
                    addView(avatar(name), LinearLayout.LayoutParams(dp(32), dp(32)))
                    addView(text(name,10f).apply { maxLines = 1; maxWidth = dp(54); gravity = Gravity.CENTER; setPadding(0,dp(2),0,dp(2)) })
                    addView(text(display,14f,red,true).apply { isSingleLine = true; setPadding(0,dp(1),0,dp(1)) }, LinearLayout.LayoutParams(-2,-2))
                    setOnClickListener { detail(item) }; contentDescription = "${name}算法详情"
                }
                topRow.addView(tile, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(4); topMargin = dp(5) })
            }
            // Shown when no filtered candidate has a tested period, so the scroll row is never
            // empty.
            if (topRow.childCount == 0) topRow.addView(text("当前玩法暂无已结算回测战绩", 12f, muted))
            // Uses rows and not ranked, so the cards keep the full sort order including untested
            // candidates at the end.
            rows.forEach { item -> add(topList, aiCard(item,recommendationActions){detail(item)}) }
        }
        // Each ranking tab only swaps the sort metric and re-renders; the algorithm filter stays
        // as it is.
        board.addView(NativeRecommendationStyle.aiControls(host, Ranking.entries.map { it.title to {ranking = it; showRows()} }, 15f, true))
        board.addView(horizontal(topRow)); board.addView(text("按当前玩法的逐期回测排序。公开发布结果见正式记录。",9f,muted).apply { setPadding(0,dp(3),0,0) })
        add(this, board)
        val controls = card(); controls.setPadding(dp(8),dp(8),dp(8),dp(8))
        // Dialog index 0 means all strategies; any other index maps to all[which-1], which matches
        // because the item labels are built from all in the same order.
        controls.addView(NativeRecommendationStyle.aiControls(host, listOf(
            "核心参数" to params,
            (model.optJSONObject("mode")?.optString("name", "擅长参数") ?: "擅长参数") to mode,
            "策略倾向" to { AlertDialog.Builder(host).setTitle("选择AI算法")
                .setItems((listOf("全部策略") + all.map { it.optString("algorithmName") }).toTypedArray()) { _, which ->
                    algorithmFilter = if(which==0) null else all[which-1].optString("algorithmId"); showRows() }.show() }), dropdown = true))
        add(this, controls)
        // topList is added to the layout before the first showRows, and the panel renders here for
        // the first time.
        add(this, topList); showRows()
        add(this, chip("查看正式推荐与历史战绩 ›", action = history))
    }
    /**
     * Each segment's layout weight is its value with a floor of 0.12, so a 0.0 segment still shows
     * next to a 1.0 one. colors needs at least as many entries as entries.
     */
    private fun bars(title: String, entries: List<Pair<String,Double>>, colors: List<Int>): View = row().apply {
        addView(text(title,13f), LinearLayout.LayoutParams(dp(60),-2))
        val stack = row(); entries.forEachIndexed { i,(label,value)->
            val item = col(); item.addView(text(pct(value),10f,colors[i],true).apply{setPadding(dp(3),0,0,0);setBackgroundColor(colors[i] and 0x00FFFFFF or 0x33000000)}, LinearLayout.LayoutParams(-1,dp(12)))
            item.addView(text(label,9f,muted).apply{setPadding(0,0,0,0)})
            stack.addView(item, LinearLayout.LayoutParams(0,-2,value.coerceAtLeast(0.12).toFloat()).apply{marginEnd=dp(2)})
        }; addView(stack, LinearLayout.LayoutParams(0,-2,1f))
    }
    /**
     * Renders one strategy's summary as three bar rows; the miss share is 1-hitRate, so a hitRate
     * of 0.6 gives 60% and 40%.
     */
    private fun aiCard(model: JSONObject, recommendationActions: (JSONObject)->View, open: () -> Unit): View = card().apply {
        val s = model.optJSONObject("summary") ?: JSONObject(); val c = model.optJSONObject("current") ?: JSONObject()
        addView(cardHeader("AI", model.optString("algorithmName"), NativeRecommendationSocialData.issueWithDate(c.optString("targetPeriod"),c.optString("targetDate"))))
        val hr = s.optDouble("hitRate",0.0)
        addView(bars("历史回测", listOf("命中${s.optInt("hits")}期" to hr,"未中${s.optInt("misses")}期" to 1-hr), listOf(0xFF16B957.toInt(),0xFF1AAEBB.toInt())))
        addView(bars("分段命中", listOf("前半段" to s.optDouble("firstHalfHitRate",0.0),"后半段" to s.optDouble("secondHalfHitRate",0.0)), listOf(0xFF16B957.toInt(),0xFF16B957.toInt())))
        addView(bars("概率对照", listOf("理论" to s.optDouble("theoreticalProbability",0.0),"回测校准" to s.optDouble("calibratedHitRate",0.0)), listOf(0xFF9E69F5.toInt(),0xFF9E69F5.toInt())))
        addView(text("${model.optJSONObject("mode")?.optString("name").orEmpty()} · 回测${s.optInt("tested")}期 · 最高${s.optInt("maxHitStreak")}连中", 11f, muted))
        addView(cardAction("本期分析 · 仅供参考", "查看方案 ›"))
        // The caller's recommendation actions are only attached when the model is not locked.
        if (!model.optBoolean("locked")) addView(recommendationActions(model))
        setOnClickListener { open() }; contentDescription = "${model.optString("algorithmName")} 本期方案"
    }
    /**
     * A gradient header with a 56dp badge on the left and three lines of meta, title and summary
     * text on the right.
     */
    fun banner(mark: String, meta: String, title: String, summary: String): View = row().apply {
        setPadding(dp(14), dp(8), dp(14), dp(8))
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF2555FC.toInt(),0xFF3A67FF.toInt())).apply{cornerRadius=dp(10).toFloat()}
        addView(badge(mark,20f,0xFFEEF5FF.toInt()), LinearLayout.LayoutParams(dp(56),dp(56)).apply{marginEnd=dp(14)})
        addView(col().apply { addView(text(meta,12f,0xFFFFFFFF.toInt()).apply{setPadding(0,0,0,dp(2))}); addView(text(title,20f,0xFFFFFFFF.toInt(),true).apply{setPadding(0,0,0,dp(2))}); addView(text(summary,11f,0xFFD9E7FF.toInt()).apply{setPadding(0,0,0,0)}) })
    }
    private fun badge(mark: String, size: Float, color: Int) = text(mark,size,0xFF3F66AD.toInt(),true).apply{gravity=Gravity.CENTER;background=NativeRecommendationStyle.rounded(host,color,40)}
    /**
     * A photo, when given, takes the badge's place; the title gets the remaining width and the
     * issue text sits at the right end.
     */
    private fun cardHeader(mark: String, title: String, issue: String, photo: View? = null): View = row().apply {
        addView(photo ?: badge(mark,17f,0xFFE9EFFF.toInt()), LinearLayout.LayoutParams(dp(28),dp(28)).apply{marginEnd=dp(6)})
        addView(text(title,16f,bold=true),LinearLayout.LayoutParams(0,-2,1f)); addView(text(issue,12f,muted))
    }
    private fun cardAction(status: String, action: String): View = row().apply {
        background = NativeRecommendationStyle.rounded(host, 0xFFFFF5F5.toInt(), 4)
        addView(text(status,12f,muted),LinearLayout.LayoutParams(0,-2,1f)); addView(text(action,16f,red,true)); setPadding(dp(5),dp(4),dp(5),dp(4))
    }
    /**
     * Parses the item's rawJson for the lock state, issue, author avatar URL and sale flags that
     * the item fields do not carry.
     */
    fun publishedCard(item: NativeRecommendationItem, actions: View, open: () -> Unit): View = card().apply {
        val raw = JSONObject(item.rawJson); val locked = NativeRecommendationSocialData.locked(raw); val issue = NativeRecommendationSocialData.issueWithDate(raw)
        val photo = NativeRecommendationStyle.accountAvatar(host, item.authorId, item.authorName,
            raw.optJSONObject("authorProfile")?.optString("avatarUrl"), avatarLoader, scope)
        addView(cardHeader("", item.title, issue, photo))
        // Numbers are only shown when the item is unlocked and has some.
        if (!locked && item.numbers.isNotBlank()) {
            val numbers = item.numbers
            // Input made only of digits, spaces and ASCII or full-width commas is split into
            // separate balls, so "03, 12，25" becomes ["03","12","25"]; anything else is shown as
            // plain text.
            if (numbers.matches(Regex("[0-9\\s,，]+")))
                addView(NativeRecommendationStyle.numberLine(host, "推荐号码", numbers.split(Regex("[\\s,，]+")).filter { it.isNotBlank() }))
            else addView(text("推荐号码  $numbers",16f))
        }
        // Blank parts are dropped so the " · " joiner never leaves a stray separator.
        addView(text(listOf(item.playKey,item.resultLabel).filter{it.isNotBlank()}.joinToString(" · "),11f,muted))
        addView(cardAction(item.authorName,
            when { raw.optBoolean("permissionRequired") -> "停售后公开 ›"; locked -> "${item.priceCoins}彩币查看 ›"; else -> "查看方案 ›" }))
        addView(actions); contentDescription = "${item.title} 本期方案"; setOnClickListener { open() }
    }
    /**
     * A red gradient promo row whose rules chip hands taps to openRules.
     */
    fun fanBanner(openRules: () -> Unit): View = row().apply {
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFFFF423E.toInt(),0xFFFF666D.toInt())).apply{cornerRadius=dp(10).toFloat()};setPadding(dp(16),dp(16),dp(12),dp(16))
        addView(col().apply{addView(text("星海台彩迷推荐",21f,0xFFFFFFFF.toInt(),true));addView(text("分享推荐赚彩币 · 按需解锁",14f,0xFFFFF3A0.toInt()))},LinearLayout.LayoutParams(0,-2,1f))
        addView(chip("转发奖励 ›", action = openRules).apply{background=NativeRecommendationStyle.rounded(host,0xFFFFE2A6.toInt(),30)})
    }
    /**
     * Lists ranked authors for the chosen key; a selected value that is not in authorRankings
     * falls back to "recommendation", while selectedIndex stays -1.
     */
    fun authors(
        data: JSONObject,
        visibleAuthors: Set<Long>? = null,
        selected: String = "recommendation",
        onRankingChanged: (String) -> Unit = {},
        open: (JSONObject) -> Unit
    ): View = card().apply {
        setPadding(dp(8),dp(10),dp(8),dp(10))
        val list = col()
        val selectedIndex = NativeRecommendationStyle.authorRankings
            .indexOfFirst { it.second == selected }
        var key = selectedIndex.let { if (it >= 0) selected else "recommendation" }
        fun showRows() {
            list.removeAllViews()
            // A missing rankings object or key array gives an empty list and the empty-state text.
            val rows = data.optJSONObject("rankings")?.optJSONArray(key) ?: JSONArray()
            val authors = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
                .filter {
                    // Authors with no settled periods are dropped, and when visibleAuthors is
                    // given only the ids in that set are kept.
                    it.optInt("total") > 0 &&
                        (visibleAuthors == null || it.optLong("authorId") in visibleAuthors)
                }
            authors.forEachIndexed { index, author ->
                val item = row().apply {
                    setPadding(dp(5),dp(14),0,dp(14))
                    // The first three rows get a gradient background and a highlighted name
                    // colour.
                    if(index<3) background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,intArrayOf(0xFFFFECDC.toInt(),0xFFFFFFFF.toInt()))
                    addView(text("${index+1}",16f,0xFFD59B67.toInt(),true),LinearLayout.LayoutParams(dp(27),-2))
                    addView(NativeRecommendationStyle.accountAvatar(host,
                        author.optLong("authorId"), author.optString("authorName"),
                        author.optString("avatarUrl"), avatarLoader, scope),
                        LinearLayout.LayoutParams(dp(34),dp(34)).apply{marginEnd=dp(8)})
                    addView(col().apply { addView(text(author.optString("authorName"),17f,if(index<3)0xFFBD291F.toInt()else ink,true)); addView(text("结算${author.optInt("total")}期 中${author.optInt("hits")}期 · 当前${author.optInt("currentHitStreak")}连红",11f,muted)) },LinearLayout.LayoutParams(0,-2,1f))
                    // Keys with no branch of their own, "recommendation" among them, show
                    // recommendationScore to one decimal, so 87.26 gives "87.3分".
                    val value = when(key){"hitRate" -> if(author.optInt("total")>0) pct(author.optDouble("hitRate",0.0)) else "—"; "hitStreak"->"${author.optInt("currentHitStreak")}连红"; "missStreak"->"${author.optInt("currentMissStreak")}连挂"; else -> String.format(Locale.CHINA,"%.1f分",author.optDouble("recommendationScore",0.0))}
                    addView(text(value,14f,red,true)); addView(text(" ›",24f,muted)); setOnClickListener{open(author)}
                }
                list.addView(item)
            }
            // Shown when filtering leaves no authors, which also covers a missing ranking array.
            if(authors.isEmpty()) list.addView(text("当前彩种暂无已审核发布者战绩",14f,muted).apply{setPadding(dp(6),dp(24),dp(6),dp(24))})
        }
        addView(NativeRecommendationStyle.aiControls(host,
            NativeRecommendationStyle.authorRankings.map { ranking -> ranking.first to {
                // An unknown initial selection re-renders even when the tapped ranking is already shown
                if (key != ranking.second || selectedIndex < 0) { key = ranking.second; showRows(); onRankingChanged(key) }
            } }, 15f, true,
            initialSelection = selectedIndex))
        // The first render; later renders come only from the ranking controls above.
        addView(list); showRows()
    }
}
