/*
 * Builds the native view tree for the jingcai football and basketball page, plus a card of
 * recorded pre-match recommendations. render is the entry point. It draws a header, a sport chip
 * row, a factor chip row and the match cards, which NativeSportsOddsModel orders and analyses.
 * Chip clicks change local variables in render and call renderContent again, which rebuilds the
 * rows and cards. The recommendation card is rebuilt only when the sport changes. That card
 * filters archive rows by sport and algorithm version, scores each selection with performance, and
 * redraws itself when the play or the ranking changes.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale
import kotlin.math.log2
import kotlin.math.min

/**
 * host is used to create every view and dialog. actions builds an extra view that is appended
 * under each open recommendation record.
 */
class NativeRecommendationSports(
    private val host: Activity,
    private val actions: (JSONObject) -> View,
) {
    private val red = NativeRecommendationStyle.red
    private val ink = NativeRecommendationStyle.ink
    private val muted = NativeRecommendationStyle.muted

    /**
     * Converts dp to pixels through the shared style, using host.
     */
    private fun dp(value: Int) = NativeRecommendationStyle.dp(host, value)

    /**
     * Every label gets the same 4dp vertical padding with font padding turned off, so stacked
     * lines keep an even spacing. Bold uses the default bold typeface.
     */
    private fun text(
        value: String,
        size: Float = 14f,
        color: Int = ink,
        bold: Boolean = false,
    ) = TextView(host).apply {
        text = value
        textSize = size
        setTextColor(color)
        includeFontPadding = false
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun card() = NativeRecommendationStyle.card(host)

    /**
     * A selected chip has red text on a pale red background; other chips have ink text on grey.
     * The default action does nothing, and the label doubles as the accessibility description.
     */
    private fun chip(
        value: String,
        selected: Boolean = false,
        action: () -> Unit = {},
    ) = text(value, 13f, if (selected) red else ink).apply {
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = NativeRecommendationStyle.rounded(host, if (selected) 0xFFFFEEEE.toInt() else 0xFFF7F7F7.toInt(), 22)
        contentDescription = value
        setOnClickListener { action() }
    }

    /**
     * Shows at most the first four odds. An empty odds list gives an empty string, which matchCard
     * replaces with a placeholder.
     */
    private fun oddsLine(match: NativeJingcaiMatch) = match.odds.take(4).joinToString("  ·  ") {
        "${it.label} ${it.value}"
    }

    /**
     * Formats a fraction as a percent with one decimal, for example 0.4567 becomes "45.7%". The
     * fixed locale keeps the decimal point stable.
     */
    private fun pct(value: Double) = String.format(Locale.CHINA, "%.1f%%", value * 100)

    /**
     * Builds one tappable card for a match. The analysis is computed once and shared by the
     * summary line and the detail dialog. A null analysis is shown as incomplete odds.
     */
    private fun matchCard(match: NativeJingcaiMatch, factor: String): View {
        val card = card()
        val analysis = NativeSportsOddsModel.analyze(match, factor)
        card.addView(LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(text(
                listOf(match.order, match.league).filter { it.isNotBlank() }
                    .joinToString(" · ").ifBlank { "场次待定" },
                12f,
                muted,
            ), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(match.saleStatus.ifBlank { "待同步" }, 11f, muted))
        })
        // Football puts the home team first; any other sport puts the away team first.
        val title = if (match.sport == "football") {
            "${match.home}（主） vs ${match.away}（客）"
        } else "${match.away}（客） vs ${match.home}（主）"
        card.addView(text(title, 16f, ink, true))
        // Blank fields are dropped, so if all three are blank the line is empty.
        val schedule = listOfNotNull(
            match.matchTime.ifBlank { null }?.let { "开赛 $it" },
            match.cutoffTime.ifBlank { null }?.let { "截止 $it" },
            match.handicap.ifBlank { null }?.let { "让球 $it" },
        ).joinToString(" · ")
        card.addView(text(schedule, 11f, muted))
        card.addView(text(
            oddsLine(match).ifBlank { "赔率待同步，不能形成参考因子" },
            13f,
        ))
        card.addView(text(
            when {
                match.score.isNotBlank() -> "已同步比分 ${match.score} · 不列为待赛参考"
                analysis == null -> "当前玩法赔率不完整，暂不生成参考排序"
                factor == "risk" -> "领先项 ${analysis.leading.label} · 概率差 ${pct(analysis.margin)} · 分歧度 ${pct(analysis.dispersion)}"
                else -> "${if (factor == "handicap") "让球" else "标准"}赔率参考：${analysis.leading.label} ${pct(analysis.leading.probability)}"
            },
            12f,
            0xFF6C55B8.toInt(),
        ))
        card.addView(text("查看赛事与因子 ›", 13f, red))
        card.contentDescription = "竞彩赛事 ${match.id}"
        // Opens a dialog that repeats the title, cutoff and source, then lists each outcome's odd
        // and normalised probability, or an incomplete-odds note when there is no analysis.
        card.setOnClickListener {
            val lines = listOf(
                title,
                "截止 ${match.cutoffTime.ifBlank { "待同步" }}",
                "来源 ${match.sourceName.ifBlank { "缓存数据" }}",
                analysis?.outcomes?.joinToString("\n") {
                    "${it.label}：赔率 ${it.odd} · 归一参考 ${pct(it.probability)}"
                } ?: "赔率不完整，无法计算",
                "使用 1/赔率，再按同玩法总和归一；风险排序同时参考领先差和分歧度。这是彩枢汇自有赔率参考，不是第三方模型或真实胜率。",
            )
            AlertDialog.Builder(host)
                .setTitle("竞彩赛事因子")
                .setMessage(lines.joinToString("\n\n"))
                .setPositiveButton("返回", null)
                .show()
        }
        return card
    }

    /**
     * Record counts for one selection: distinct matches tested, hits, and the length of the
     * trailing hit or miss run.
     */
    private data class Performance(
        val tested: Int,
        val hits: Int,
        val currentHit: Int,
        val currentMiss: Int,
    ) {
        /**
         * Returns 0 when nothing has been tested, instead of dividing by zero.
         */
        val hitRate: Double get() = if (tested == 0) 0.0 else hits.toDouble() / tested
        /**
         * The score is at most 100: 70 for hit rate, scaled down until 20 matches are tested, up
         * to 20 for the current hit streak, and up to 10 for volume. Example: tested 10, hits 6,
         * streak 2 gives 0.6·0.5·70 = 21, plus 8, plus log2(11)·2 ≈ 6.9, about 35.9.
         */
        val score: Double get() = hitRate * min(1.0, tested / 20.0) * 70 +
            min(20, currentHit * 4) + min(10.0, log2(tested + 1.0) * 2)
    }

    private fun performance(history: Collection<JSONObject>): Performance {
        // No sorting happens here, so the streaks follow the iteration order that the caller
        // provides.
        val sorted = history
        // Only "hit" counts as a hit. Any other status counts toward the miss run below.
        val hits = sorted.count { it.optString("resultStatus") == "hit" }
        var hot = 0
        var miss = 0
        // A hit resets the miss run and anything else resets the hit run, so only the trailing run
        // survives. Example: hit, miss, hit, hit gives hot 2 and miss 0. Empty input gives all
        // zeros.
        sorted.forEach {
            if (it.optString("resultStatus") == "hit") {
                hot += 1
                miss = 0
            } else {
                miss += 1
                hot = 0
            }
        }
        return Performance(sorted.size, hits, hot, miss)
    }

    private fun recordedRecommendations(archive: JSONObject, sport: String): View {
        val card = card()
        // Open rows must belong to this sport, have a selection, not be waiting for odds, and not
        // be settled. A missing performanceEligible counts as eligible.
        val open = rows(archive, "recommendations").filter {
            it.optString("sport") == sport &&
                it.optString("selectionKey").isNotBlank() &&
                !it.optBoolean("waitingForOdds") &&
                it.optBoolean("performanceEligible", true) &&
                it.optString("resultStatus") !in setOf("hit", "miss", "void")
        }
        // Only hit or miss rows are settled history, so void results never affect the statistics.
        val settled = rows(archive, "recommendationHistory").filter {
            it.optString("sport") == sport &&
                it.optString("selectionKey").isNotBlank() &&
                it.optBoolean("performanceEligible", true) &&
                it.optString("resultStatus") in setOf("hit", "miss")
        }
        // The version comes from the diagnostics block first, then from the first open row that
        // has one, then falls back to "legacy".
        val version = archive.optJSONObject("recommendationDiagnostics")
            ?.optString("algorithmVersion")
            .orEmpty()
            .ifBlank { open.firstOrNull { it.optString("algorithmVersion").isNotBlank() }
                ?.optString("algorithmVersion") ?: "legacy" }
        // Rows without algorithmVersion count as "legacy", so they match only when the chosen
        // version is "legacy".
        val openPrediction = open.filter { it.optString("algorithmVersion", "legacy") == version }
        val settledPrediction = settled.filter { it.optString("algorithmVersion", "legacy") == version }
        // Keeps one row per playKey to build the play list. Open rows come first, so their
        // playName wins. Rows with a blank playKey are then dropped.
        val predictions = (openPrediction + settledPrediction).distinctBy { it.optString("playKey") }
        val plays = predictions.filter { it.optString("playKey").isNotBlank() }
        card.addView(text("赛前推荐", 16f, ink, true))
        if (plays.isEmpty()) {
            card.addView(text("当前彩种暂无可核验的赛前战绩", 13f, muted))
            return card
        }
        // Starts on the first play. currentPlay and ranking are read by render each time it runs.
        var currentPlay = plays.first().optString("playKey")
        val playTitle = text(
            plays.first().optString("playName", currentPlay),
            13f,
            ink,
            true,
        )
        var ranking = "recommendation"
        val rankingBox = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
        }
        val history = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
        }
        // A placeholder, so selectPlay and the ranking controls can refer to render before the
        // real body is assigned below. The closures read the variable when called.
        var render = {}
        fun selectPlay(play: JSONObject) {
            currentPlay = play.optString("playKey")
            playTitle.text = play.optString("playName", currentPlay)
            render()
        }
        fun choosePlay() {
            AlertDialog.Builder(host)
                .setTitle("选择推荐玩法")
                .setItems(plays.map {
                    it.optString("playName", it.optString("playKey"))
                }.toTypedArray()) { _, which -> selectPlay(plays[which]) }
                .show()
        }
        card.addView(playTitle)
        card.addView(chip("选择玩法", action = { choosePlay() }),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Rebuilds the ranking list and the open record cards for currentPlay and the current
        // ranking mode, clearing both containers first.
        render = {
            rankingBox.removeAllViews()
            history.removeAllViews()
            val source = settledPrediction.filter { it.optString("playKey") == currentPlay }
                .sortedBy { it.optString("matchTime") }
            val grouped = source.groupBy { it.optString("selectionKey") }
            val stats = grouped.mapValues { (_, value) ->
                val distinct = value.associateBy { it.optString("matchId").ifBlank { it.optString("id") } }.values
                performance(distinct)
            }
            val ordered = stats.entries.sortedWith(
                compareByDescending<Map.Entry<String, Performance>> { entry ->
                    when (ranking) {
                        "hitRate" -> entry.value.hitRate
                        "hitStreak" -> entry.value.currentHit.toDouble()
                        "missStreak" -> entry.value.currentMiss.toDouble()
                        else -> entry.value.score
                    }
                }.thenByDescending { it.value.tested }
            )
            val labels = (openPrediction + settledPrediction).filter { it.optString("playKey") == currentPlay }
                .associate { it.optString("selectionKey") to it.optString("selectionLabel") }
            ordered.take(12).forEach { (key, value) ->
                val status = when (ranking) {
                    "hitRate" -> pct(value.hitRate)
                    "hitStreak" -> "连红${value.currentHit}"
                    "missStreak" -> "连挂${value.currentMiss}"
                    else -> String.format(Locale.CHINA, "%.1f分", value.score)
                }
                // Falls back to the raw selectionKey when no label is known.
                val label = labels[key].orEmpty().ifBlank { key }
                rankingBox.addView(text("$label · $status · ${value.hits}中/${value.tested - value.hits}挂", 13f))
            }
            if (ordered.isEmpty()) rankingBox.addView(text("当前玩法暂无可核验的赛前战绩", 12f, muted))

            val stable = ordered.mapIndexed { index, item -> item.key to index }.toMap()
            val recordsList = openPrediction
                .filter { it.optString("playKey") == currentPlay }
                .sortedBy { stable[it.optString("selectionKey")] ?: Int.MAX_VALUE }
            recordsList.take(20).forEach { record ->
                val line = card()
                line.addView(text("${record.optString("home")} vs ${record.optString("away")}", 14f, ink, true))
                line.addView(text("${record.optString("selectionLabel")} · ${record.optString("matchTime")}", 13f))
                // The outcome badge gets a fresh object with only lottery "jc" and the record's
                // status, not the whole record.
                line.addView(NativeRecommendationStyle.outcome(host, JSONObject().apply {
                    put("lottery", "jc")
                    put("resultStatus", record.optString("resultStatus"))
                }), LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
                val rationale = record.optString("rationale")
                if (rationale.isNotBlank()) line.addView(text(rationale, 12f, muted))
                line.addView(actions(record))
                history.addView(line)
            }
            if (recordsList.isEmpty()) {
                history.addView(text("当前玩法暂无赛前推荐", 12f, muted))
            }
        }

        // Each ranking control stores its mode and redraws. authorRankings supplies the label and
        // mode pairs.
        card.addView(NativeRecommendationStyle.aiControls(
            host,
            NativeRecommendationStyle.authorRankings.map { (label, value) ->
                label to {
                    ranking = value
                    render()
                }
            },
            14f,
            true,
        ))
        card.addView(rankingBox)
        card.addView(history)
        // The first draw, after render has been assigned and both containers are attached.
        render()
        return card
    }

    /**
     * A missing key gives an empty list, and array elements that are not objects are skipped.
     */
    private fun rows(archive: JSONObject, key: String): List<JSONObject> {
        val array = archive.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * Builds the full page. openFull runs when the "完整竞彩" chip is tapped. archive defaults to an
     * empty object, which leaves the recommendation card with nothing to show.
     */
    fun render(
        snapshot: NativeJingcaiSnapshot,
        archive: JSONObject = JSONObject(),
        openFull: () -> Unit,
    ): View {
        val root = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        root.addView(LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF315CF5.toInt(), 0xFF3D78FF.toInt()),
            ).apply { cornerRadius = dp(10).toFloat() }
            addView(text("彩枢汇竞彩 · AI赛事策略", 20f, 0xFFFFFFFF.toInt(), true))
            addView(text(
                "竞彩足球与竞彩篮球 · ${snapshot.updatedAt.ifBlank { "数据更新时间待同步" }}",
                12f,
                0xFFE0EAFF.toInt(),
            ))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(10)
        })

        // Starts on football unless football is empty and basketball is not.
        var sport = if (snapshot.football.isNotEmpty() || snapshot.basketball.isEmpty()) {
            "football"
        } else "basketball"
        // Starts empty so the first renderContent always builds the recommendation card.
        var recommendationSport = ""
        var factor = "odds"
        val sportRow = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        val factorRow = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        listOf(sportRow, factorRow).forEach {
            root.addView(HorizontalScrollView(host).apply {
                isHorizontalScrollBarEnabled = false
                addView(it)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(8) })
        }
        val history = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        root.addView(history)
        root.addView(content)

        // Redraws both chip rows and the match list from the current sport and factor. Chip clicks
        // call it again after updating those variables.
        fun renderContent() {
            // Rebuilding only on a sport change keeps the play and ranking chosen inside the card
            // when only the factor changes.
            if (sport != recommendationSport) {
                history.removeAllViews()
                history.addView(recordedRecommendations(archive, sport))
                recommendationSport = sport
            }
            sportRow.removeAllViews()
            factorRow.removeAllViews()
            content.removeAllViews()
            listOf("竞彩足球 ${snapshot.football.size}" to "football",
                "竞彩篮球 ${snapshot.basketball.size}" to "basketball").forEach { (label, value) ->
                sportRow.addView(chip(label, sport == value) { sport = value; renderContent() },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)))
            }
            sportRow.addView(chip("完整竞彩 ›", action = openFull),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)))
            listOf("赔率归一" to "odds", "让球参考" to "handicap", "风险分歧" to "risk")
                .forEach { (label, value) ->
                    factorRow.addView(chip(label, factor == value) {
                        factor = value
                        renderContent()
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply {
                        marginEnd = dp(5)
                    })
                }
            // When the sport has no matches, the error shown is the sport's own, then lastError,
            // then a generic retry hint. The early return skips the match cards.
            val source = if (sport == "football") snapshot.football else snapshot.basketball
            if (source.isEmpty()) {
                content.addView(card().apply {
                    addView(text("当前没有可展示的真实竞彩赛事", 15f, ink, true))
                    addView(text(
                        (if (sport == "football") snapshot.footballError else snapshot.basketballError)
                            .ifBlank { snapshot.lastError }.ifBlank { "请刷新竞彩数据后重试" },
                        12f,
                        muted,
                    ))
                })
                return
            }
            // Orders the matches with the model for the current factor and shows at most 20.
            NativeSportsOddsModel.ordered(source, factor).take(20)
                .forEach { content.addView(matchCard(it, factor)) }
        }
        renderContent()
        root.addView(text("竞彩缓存仅作分析参考，官方开售、让球、赛果和派奖以官方页面为准。", 12f, muted)
            .apply { setPadding(0, dp(10), 0, dp(8)) })
        return root
    }
}
